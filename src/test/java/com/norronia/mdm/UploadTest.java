package com.norronia.mdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Uploads from storage, the camera and a recording to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Session passed to FlSel; its later fields make up the folder in the page's row, as the
     * large-file test shows.
     */
    private static final String SESSION = "S1|Approval|2026|draft";
    private MdmServer server;
    private CoviMobileApp app;
    private File docs;
    private Intent fileListIntent;

    @Before
    public void setUp() throws Exception {
        server = MdmTestSupport.standIn(false);
        MdmTestSupport.device(MdmTestSupport.REGISTERED_DEVICE);
        // Granted up front so the list, camera and recorder screens can use storage, camera and
        // microphone when they open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        app = MdmTestSupport.launch(null).get();
        shadowOf(app).clearNextStartedActivities();
        docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        new File(docs, "photos").mkdirs();
        Files.write(new File(docs, "notes.txt").toPath(), "meeting notes".getBytes());
        Files.write(new File(docs, "Agenda.pdf").toPath(), "agenda".getBytes());
        // setup.exe, secret_plan.txt and the long-named file are all expected to be missing from
        // the list that openFileList opens.
        Files.write(new File(docs, "setup.exe").toPath(), "binary".getBytes());
        Files.write(new File(docs, "secret_plan.txt").toPath(), "hidden".getBytes());
        Files.write(new File(docs, "a_name_that_is_far_too_long.txt").toPath(), "long".getBytes());
        // Five million random bytes from a fixed seed repeat on every run and make a file larger
        // than one chunk, whose pieces cannot match by chance.
        byte[] big = new byte[5_000_000];
        new Random(7).nextBytes(big);
        Files.write(new File(docs, "보고서.bin").toPath(), big);
    }

    @After
    public void tearDown() throws Exception {
        MdmTestSupport.stopStandIn();
    }

    private UpFileList openFileList(int maxCount) throws Exception {
        // The list opens in the folder stored under setting_fol_last, so the app's last folder is
        // pointed at Docs first.
        app.defaultPrefs.edit().putString("setting_fol_last", docs.getAbsolutePath() + "/").commit();
        // Passes the session and the most files that may be chosen; the "EXE.BAT" extension filter
        // drops setup.exe and the "secret" name filter drops secret_plan.txt.
        MdmTestSupport.bridge(app, "FlSel", SESSION, maxCount, 0, "EXE.BAT", "secret", 10, 6, 0, 20);
        MdmTestSupport.idle();
        fileListIntent = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(UpFileList.class.getName(), fileListIntent.getComponent().getClassName());
        return Robolectric.buildActivity(UpFileList.class, fileListIntent).setup().get();
    }

    private static List<String> rows(UpFileList list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            names.add(((FileItem) list.getListAdapter().getItem(i)).getFileName());
        }
        return names;
    }

    /**
     * Rows are found by the file name set as each checkbox's tag; a name not on screen fails the
     * test at once.
     */
    private static void check(UpFileList list, String name) {
        ListView view = list.getListView();
        for (int i = 0; i < view.getChildCount(); i++) {
            CheckBox box = view.getChildAt(i).findViewById(R.id.checkboxFile);
            if (name.equals(box.getTag())) {
                box.performClick();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Waits for the screen to finish, which happens after the upload work off the main thread.
     */
    private static void await(Activity activity) throws InterruptedException {
        MdmTestSupport.await(activity::isFinishing);
    }

    private static void awaitPage(CoviMobileApp app, String prefix) throws InterruptedException {
        MdmTestSupport.await(() -> shadowOf(app.webView).getLastLoadedUrl().startsWith(prefix));
    }

    @Test
    public void fileListShowsFoldersFirstAndLeavesFilteredFilesOut() throws Exception {
        UpFileList list = openFileList(5);
        // The parent entry and the folders come before the files.
        assertEquals(List.of("..", "photos", "Agenda.pdf", "notes.txt", "보고서.bin"), rows(list));
        View upload = list.findViewById(R.id.ibUpload);
        check(list, "notes.txt");
        assertEquals(View.VISIBLE, upload.getVisibility());

        // Entering the empty photos folder hides the upload button although notes.txt was checked
        // in Docs, and ".." then leads back to the full list.
        shadowOf(list.getListView()).performItemClick(1);
        assertEquals(View.INVISIBLE, upload.getVisibility());
        assertEquals(List.of(".."), rows(list));
        shadowOf(list.getListView()).performItemClick(0);
        assertEquals(List.of("..", "photos", "Agenda.pdf", "notes.txt", "보고서.bin"), rows(list));
    }

    @Test
    public void largeFileGoesUpInChunksAndThePageGetsItsRow() throws Exception {
        UpFileList list = openFileList(5);
        File bigFile = new File(docs, "보고서.bin");
        check(list, "보고서.bin");
        list.findViewById(R.id.ibUpload).performClick();
        await(list);

        assertArrayEquals(Files.readAllBytes(bigFile.toPath()), Files.readAllBytes(new File(server.uploadFolder(SESSION), "보고서.bin").toPath()));
        shadowOf(app).receiveResult(fileListIntent, Activity.RESULT_CANCELED, null);
        // The row is name|extension|size|path; with the session S1|Approval|2026|draft the path is
        // /Approval/2026/file/draft/ followed by the name.
        assertEquals("javascript: DrawImageTable('보고서.bin|bin|5000000|/Approval/2026/file/draft/보고서.bin;');",
                shadowOf(app.webView).getLastLoadedUrl());
    }

    @Test
    public void uploadRefusedByTheServerShowsItsMessage() throws Exception {
        app.defaultPrefs.edit().putString("setting_fol_last", docs.getAbsolutePath() + "/").commit();
        // An empty session makes the server refuse the upload, so the list finishes with result
        // code 1 and a result intent holding the message.
        MdmTestSupport.bridge(app, "FlSel", "", 5, 0, "EXE", "secret", 10, 6, 0, 20);
        MdmTestSupport.idle();
        fileListIntent = shadowOf(app).getNextStartedActivityForResult().intent;
        UpFileList list = Robolectric.buildActivity(UpFileList.class, fileListIntent).setup().get();
        check(list, "notes.txt");
        list.findViewById(R.id.ibUpload).performClick();
        await(list);
        assertEquals(1, shadowOf(list).getResultCode());

        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).receiveResult(fileListIntent, 1, shadowOf(list).getResultIntent());
        // The app shows the refusal as the Msg extra of a started activity, trimmed here of
        // surrounding whitespace.
        assertEquals("No session id", shadowOf(app).getNextStartedActivity().getStringExtra("Msg").trim());
    }

    @Test
    public void moreFilesThanAllowedAreRefused() throws Exception {
        // With at most one file allowed, checking two makes upload show the limit message and keep
        // the list open.
        UpFileList list = openFileList(1);
        check(list, "notes.txt");
        check(list, "Agenda.pdf");
        list.findViewById(R.id.ibUpload).performClick();
        assertEquals(String.format(list.getString(R.string.msg_fileupload_maxnum), 1),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(list.isFinishing());
    }

    @Test
    public void cameraShotIsSavedAsPngAndUploaded() throws Exception {
        // FlSelCam starts UpCamera for a result with session S2 and a photo prefix.
        MdmTestSupport.bridge(app, "FlSelCam", "S2", "photo", 10, 5, 0, 0);
        Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
        UpCamera camera = Robolectric.buildActivity(UpCamera.class, intent).setup().get();
        SurfaceView preview = camera.findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        // The fake holder's callbacks get a created surface and a 480 by 800 change, as a real
        // surface would report them, so the screen can start its preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 480, 800);
        }
        camera.findViewById(R.id.btnShut).performClick();
        // The opened camera sits in a private field; reading it lets the test fire the shadow's
        // autofocus callback, after which the screen saves the picture and finishes.
        java.lang.reflect.Field opened = UpCamera.class.getDeclaredField("camera");
        opened.setAccessible(true);
        android.hardware.Camera device = (android.hardware.Camera) opened.get(camera);
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
        shadowOf(device).invokeAutoFocusCallback(true, device);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // MdmHelper.getToken holds the path of the saved picture.
        File png = new File(MdmHelper.getToken());
        assertTrue(png.getName().startsWith("photo_") && png.getName().endsWith(".png") && png.length() > 0);

        shadowOf(app).receiveResult(intent, Activity.RESULT_OK, null);
        awaitPage(app, "javascript: DrawImageTable");
        // A session with a single field puts the file straight under /S2/.
        assertEquals("javascript: DrawImageTable('" + png.getName() + "|png|" + png.length() + "|/S2/" + png.getName() + ";');",
                shadowOf(app.webView).getLastLoadedUrl());
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(new File(server.uploadFolder("S2"), png.getName()).toPath()));

        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
            callback.surfaceChanged(holder, 0, 480, 800); // no camera is left to preview
        }
    }

    /** The device's media store, holding one song of 2 min 30 s. */
    public static class SongStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The row holds the MIME type and the duration in milliseconds in that order, so it
            // fits a query asking for those two columns; 150000 ms is 150 s, shown as 02:30. Any
            // URI whose path lacks "audio" gets an empty cursor.
            MatrixCursor songs = new MatrixCursor(columns);
            if (uri.getPath().contains("audio")) {
                songs.addRow(new Object[] { "audio/mpeg", "150000" });
            }
            return songs;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void songGoesUpWithItsTypeAndLength() throws Exception {
        // Registering under MediaStore.AUTHORITY routes the app's media queries to SongStore.
        Robolectric.buildContentProvider(SongStore.class).create(MediaStore.AUTHORITY);
        Files.write(new File(docs, "song.mp3").toPath(), "music".getBytes());
        UpFileList list = openFileList(5);
        check(list, "song.mp3");
        list.findViewById(R.id.ibUpload).performClick();
        await(list);
        // The entry is "M:", the type and the mm:ss length from SongStore, "$$", the name, "@@",
        // and the size, 5 bytes for "music", then a bar.
        assertEquals("M:audio/mpeg 02:30$$song.mp3@@5|", MdmHelper.getChunkPaths()[1]);
    }

    @Test
    public void recordingIsPlayedSavedAndUploaded() throws Exception {
        MdmTestSupport.bridge(app, "FlSelRec", "S3", "voice", 10, 5, 0, 0);
        MdmTestSupport.idle();
        Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
        UpRecord record = Robolectric.buildActivity(UpRecord.class, intent).setup().get();
        // The recording path is read before recording starts, and the test writes the content
        // itself between record and stop so there are bytes to save and upload.
        String path = MdmHelper.getToken();
        record.findViewById(R.id.ibtRec).performClick();
        Files.write(new File(path).toPath(), "recorded sound".getBytes());
        record.findViewById(R.id.ibtRecStop).performClick();
        assertEquals(View.VISIBLE, record.findViewById(R.id.ibtPlay).getVisibility());
        // The shadow player needs media info for a data source, here 3000 ms, before it will play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        record.findViewById(R.id.ibtPlay).performClick();
        record.findViewById(R.id.ibtPlayStop).performClick();
        record.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());

        shadowOf(app).receiveResult(intent, Activity.RESULT_OK, null);
        awaitPage(app, "javascript: DrawImageTable");
        assertEquals("recorded sound", new String(Files.readAllBytes(new File(server.uploadFolder("S3"), new File(path).getName()).toPath())));
    }

    @Test
    public void pageFileChooserAsksForTheCameraThenReturnsWhatWasChosen() throws Exception {
        WebChromeClient chrome = shadowOf(app.webView).getWebChromeClient();
        List<Uri[]> results = new ArrayList<>();
        ValueCallback<Uri[]> callback = results::add;
        // With the camera denied, the chooser is refused and the camera permission is requested.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(chrome.onShowFileChooser(app.webView, callback, null));
        assertEquals(Manifest.permission.CAMERA, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted, a chooser with three initial intents is started, and a
        // picked item comes back as a one-element array.
        assertTrue(chrome.onShowFileChooser(app.webView, callback, null));
        Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(3, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        Uri picked = Uri.parse("content://media/external/file/12");
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] { picked }, results.get(0));

        chrome.onShowFileChooser(app.webView, callback, null);
        chooser = shadowOf(app).getNextStartedActivityForResult().intent;
        // With no data in the result, the app returns the photo it asked the camera to write, as a
        // jpg URI from the app's file provider; the file is written here before the result
        // arrives.
        Files.write(new File(app.photoPath).toPath(), "jpeg".getBytes());
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("com.norronia.mdm.provider", results.get(1)[0].getAuthority());
        assertTrue(results.get(1)[0].getPath().endsWith(".jpg"));

        chrome.onShowFileChooser(app.webView, callback, null);
        // A cancelled chooser returns an empty array, so the page's callback is still answered.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, results.get(2).length);
    }

    @Test
    public void chunksJoinBackToTheFile() throws Exception {
        File file = new File(docs, "보고서.bin");
        // 5,000,000 bytes at 1,000,000 per chunk give 5 chunk files, and joining them in order
        // must rebuild the source.
        String[] chunks = MdmHelper.splitFileChunks(file.getAbsolutePath(), 1_000_000);
        assertEquals(5, chunks.length);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (String chunk : chunks) {
            joined.write(Files.readAllBytes(new File(chunk).toPath()));
        }
        assertArrayEquals(Files.readAllBytes(file.toPath()), joined.toByteArray());

        File empty = new File(docs, "empty.bin");
        Files.write(empty.toPath(), new byte[0]);
        // An empty file gives no chunks at all.
        assertEquals(0, MdmHelper.splitFileChunks(empty.getAbsolutePath(), 1_000_000).length);
    }

    /**
     * Sends a 9,000,000-byte file (three pieces) to a server that gives the answers in turn, a
     * leading 500 as that status; the screen ends with the error, and this returns how many pieces
     * reached the server.
     */
    private int uploadThreePiecesTo(String... answers) throws Exception {
        MdmTestSupport.stopStandIn();
        AtomicInteger pieces = new AtomicInteger();
        HttpServer upload = HttpServer.create(new InetSocketAddress("127.0.0.1", MdmServer.DEFAULT_PORT), 0);
        upload.createContext("/upload", exchange -> {
            // The body is drained before answering; the piece counter picks the answer, and
            // Math.min repeats the last answer for every later piece.
            exchange.getRequestBody().readAllBytes();
            String answer = answers[Math.min(pieces.getAndIncrement(), answers.length - 1)];
            // The length counts characters, which match the bytes only because every answer is
            // ASCII.
            exchange.sendResponseHeaders(answer.startsWith("500") ? 500 : 200, answer.length());
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        upload.start();
        try {
            Files.write(new File(docs, "clip.bin").toPath(), new byte[9_000_000]);
            app.defaultPrefs.edit().putString("setting_fol_last", docs.getAbsolutePath() + "/").commit();
            MdmTestSupport.bridge(app, "FlSel", "S9", 5, 0, "EXE", "", 20, 10, 0, 20);
            MdmTestSupport.idle();
            fileListIntent = shadowOf(app).getNextStartedActivityForResult().intent;
            UpFileList list = Robolectric.buildActivity(UpFileList.class, fileListIntent).setup().get();
            assertTrue("an empty name filter hides nothing", rows(list).contains("secret_plan.txt"));
            check(list, "clip.bin");
            list.findViewById(R.id.ibUpload).performClick();
            await(list);
            // The pause gives any piece sent after the error time to arrive, so the returned count
            // would include it.
            Thread.sleep(500);
            assertEquals(1, shadowOf(list).getResultCode());
            assertTrue(shadowOf(list).getResultIntent().getStringExtra("ERROR").startsWith("ERROR|"));
            return pieces.get();
        } finally {
            upload.stop(0);
        }
    }

    @Test
    public void failedPieceEndsTheUploadWithTheError() throws Exception {
        // A refused first piece stops the upload, so only one piece reaches the server.
        assertEquals("no piece after the refused one", 1, uploadThreePiecesTo("ERROR|Disk full"));
        // OK for the first piece and a 500 for the second means two pieces are seen and no third
        // is sent.
        assertEquals("no piece after the lost one", 2, uploadThreePiecesTo("OK", "500"));
    }
}
