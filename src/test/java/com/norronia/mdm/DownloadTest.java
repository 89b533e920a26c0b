/*
 * Calls the HybridApp bridge's FlDn from a launched CoviMobileApp and checks where each download
 * ends up. An allowed file is written to the NorroniaMDM folder on external storage and opened
 * with ACTION_VIEW through the FileProvider. A name that climbs out of the folder is refused. A
 * response without a length is saved whole from one request. With DocToImg on, the type argument
 * chooses between the converter screen and the external viewer URL. It also checks the URLs the
 * two converter activities load and MdmHelper's mime, path and size helpers, each test with a
 * fresh server and the registered device.
 */
package com.norronia.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Environment;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** File download from the page, and the two document viewers. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * URL of the file the first download test fetches; the saved copy is compared byte for byte
     * with stubs/mdm/files/weekly plan.txt.
     */
    private static final String REPORT = "http://127.0.0.1:28943/files/weekly+plan.txt";
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        server = MdmTestSupport.standIn(false);
        MdmTestSupport.device(MdmTestSupport.REGISTERED_DEVICE);
    }

    @After
    public void tearDown() throws Exception {
        MdmTestSupport.stopStandIn();
    }

    /** Waits, as the user does, until the app has started another screen. */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        // Polls up to 400 times with 50 ms sleeps, about 20 seconds, idling the looper each round
        // so that a result posted from the download thread can run and start the screen.
        for (int i = 0; i < 400; i++) {
            MdmTestSupport.idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing was started");
    }

    @Test
    public void downloadIsSavedInTheAppFolderAndOpensInAViewer() throws Exception {
        // The write grant is given before launch so the download can write to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A viewer activity that exists only in the shadow package manager and accepts ACTION_VIEW
        // for text/plain in the default category, so the app finds a handler for the downloaded
        // text file.
        ComponentName textViewer = new ComponentName("com.example.viewer", "com.example.viewer.TextViewer");
        IntentFilter viewsText = new IntentFilter(Intent.ACTION_VIEW, "text/plain");
        viewsText.addCategory(Intent.CATEGORY_DEFAULT);
        CoviMobileApp app = MdmTestSupport.launch(null).get();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(textViewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(textViewer, viewsText);
        // Drops the splash and other launch-time starts so awaitStarted sees the viewer.
        shadowOf(app).clearNextStartedActivities();

        // Bridge arguments as the page passes them: URL, name to save under, a type code and a
        // file ID.
        MdmTestSupport.bridge(app, "FlDn", REPORT, "weekly plan.txt", "0", "F1");
        Intent open = awaitStarted(app);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        // The space in the saved name is percent-encoded in the content URI, and the app_folder
        // root corresponds to the NorroniaMDM folder checked below.
        assertEquals("content://com.norronia.mdm.provider/app_folder/weekly%20plan.txt", open.getData().toString());
        File saved = new File(Environment.getExternalStorageDirectory(), "NorroniaMDM/weekly plan.txt");
        assertEquals(new String(Files.readAllBytes(new File("stubs/mdm/files/weekly plan.txt").toPath())), new String(Files.readAllBytes(saved.toPath())));

        // A name that climbs out with ../ must end in a MsgShow message and leave nothing in the
        // storage root.
        MdmTestSupport.bridge(app, "FlDn", REPORT, "../escape.txt", "0", "F2");
        assertEquals(MsgShow.class.getName(), awaitStarted(app).getComponent().getClassName());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escape.txt").exists());
    }

    @Test
    public void downloadWithoutALengthIsSavedWholeAndAskedForOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AtomicInteger asked = new AtomicInteger();
        // sendResponseHeaders with length 0 makes HttpServer use chunked transfer, so the client
        // receives no Content-Length.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("minutes of the meeting".getBytes());
            exchange.close();
        });
        chunked.start();
        try {
            CoviMobileApp app = MdmTestSupport.launch(null).get();
            shadowOf(app).clearNextStartedActivities();
            MdmTestSupport.bridge(app, "FlDn", "http://127.0.0.1:" + chunked.getAddress().getPort() + "/minutes.txt", "minutes.txt", "0", "F3");
            awaitStarted(app);
            File saved = new File(Environment.getExternalStorageDirectory(), "NorroniaMDM/minutes.txt");
            assertEquals("minutes of the meeting", new String(Files.readAllBytes(saved.toPath())));
            // The handler counts requests; exactly one means the file was not fetched again to
            // learn its size.
            assertEquals(1, asked.get());
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void docToImgOpensTheConverterForSupportedTypesOnly() throws Exception {
        // The DocToImg policy turns on the converter path for documents.
        server.setPolicy("DocToImg", "true");
        CoviMobileApp app = MdmTestSupport.launch(null).get();
        shadowOf(app).clearNextStartedActivities();

        // Type 1 opens DocToImageConvert1 and passes the file ID on as FlID.
        MdmTestSupport.bridge(app, "FlDn", "http://127.0.0.1:28943/files/plan.pdf", "plan.pdf", "1", "F9");
        Intent convert = awaitStarted(app);
        assertEquals(DocToImageConvert1.class.getName(), convert.getComponent().getClassName());
        assertEquals("F9", convert.getStringExtra("FlID"));

        // Type 2 opens an external viewer whose URL is the type2 viewer prefix, then the
        // extension, then URL/.
        MdmTestSupport.bridge(app, "FlDn", "http://127.0.0.1:28943/files/plan.pdf", "plan.pdf", "2", "F7");
        Intent viewer = awaitStarted(app);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertTrue(viewer.getDataString().startsWith(app.getString(R.string.Uri_DocConverterServer_type2_Viewer) + "pdf/URL/"));
        // Sleeping and idling once more gives a second, late start time to appear; none may.
        Thread.sleep(300);
        MdmTestSupport.idle();
        assertNull("the viewer opens once", shadowOf(app).getNextStartedActivity());

        // exe has no mime type (getMimeType gives an empty string), and the app answers with
        // msg_notsupported_download.
        MdmTestSupport.bridge(app, "FlDn", "http://127.0.0.1:28943/files/tool.exe", "tool.exe", "0", "F8");
        Intent refused = awaitStarted(app);
        assertEquals(app.getString(R.string.msg_notsupported_download), refused.getStringExtra("Msg"));
    }

    @Test
    public void viewersLoadTheConverterUrl() {
        // The &amp; in the extra must become & before the URL is encoded, as the expected %26y
        // shows; the existing %20 is kept rather than encoded again, while : / ? = are
        // percent-encoded.
        Intent type0 = new Intent().putExtra("FullURI", "http://127.0.0.1:28943/files/a%20b.pdf?x=1&amp;y=2");
        DocToImageConvert first = Robolectric.buildActivity(DocToImageConvert.class, type0).setup().get();
        WebView view = first.findViewById(R.id.webView);
        assertEquals(first.getString(R.string.Uri_DocConverterServer) + "?url=http%3A%2F%2F127.0.0.1%3A28943%2Ffiles%2Fa%20b.pdf%3Fx%3D1%26y%3D2",
                shadowOf(view).getLastLoadedUrl());
        // onPageFinished is called by hand because Robolectric's WebView loads no page and never
        // calls it on its own.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());

        // DocToImageConvert1 builds a query of fid, convertType=1, sync=true, fileType=URL and the
        // encoded filePath.
        Intent type1 = new Intent().putExtra("FlID", "F9").putExtra("FullURI", "http://127.0.0.1:28943/files/plan.pdf");
        DocToImageConvert1 second = Robolectric.buildActivity(DocToImageConvert1.class, type1).setup().get();
        view = second.findViewById(R.id.webView);
        assertEquals(second.getString(R.string.Uri_DocConverterServer)
                + "?fid=F9&convertType=1&sync=true&fileType=URL&filePath=http%3A%2F%2F127.0.0.1%3A28943%2Ffiles%2Fplan.pdf",
                shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void viewerWithoutExtrasSaysTheAttachmentIsNotReadyAndCloses() {
        CoviMobileApp app = MdmTestSupport.launch(null).get();
        // Without FullURI, both viewers finish at once, and the latest alert carries
        // msg_attached_notready.
        DocToImageConvert viewer = Robolectric.buildActivity(DocToImageConvert.class, new Intent()).setup().get();
        assertTrue(viewer.isFinishing());
        assertTrue(Robolectric.buildActivity(DocToImageConvert1.class, new Intent()).setup().get().isFinishing());
        assertNotNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.msg_attached_notready),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void helperRulesForTypesPathsAndSizes() {
        // getMimeType ignores case and gives an empty string, not null, for types it refuses.
        assertEquals("application/pdf", MdmHelper.getMimeType("PDF"));
        assertEquals("text/plain", MdmHelper.getMimeType("txt"));
        assertEquals("", MdmHelper.getMimeType("exe"));
        // The extension is taken after the last dot, so plan.v2.pdf gives pdf; the folder part
        // keeps both its slashes.
        assertEquals("pdf", MdmHelper.getUriSegment("http://h/a/b/plan.v2.pdf", MdmHelper.UriSegment.ExtensionOnly));
        assertEquals("plan.v2.pdf", MdmHelper.getUriSegment("http://h/a/b/plan.v2.pdf", MdmHelper.UriSegment.FileNameAndExt));
        assertEquals("/a/b/", MdmHelper.getUriSegment("http://h/a/b/plan.v2.pdf", MdmHelper.UriSegment.FolderHierarchy));
        // Worked sizes: 0 is Empty; anything under 1024 stays in bytes; 1536 / 1024 is 1.5 KB;
        // Integer.MAX_VALUE, 2147483647 bytes, is just under 2 GB and rounds to 2.0 at one
        // decimal.
        assertEquals("Empty", MdmHelper.formatFileSize(0));
        assertEquals("1023 bytes", MdmHelper.formatFileSize(1023));
        assertEquals("1.5 KB", MdmHelper.formatFileSize(1536));
        assertEquals("3.0 MB", MdmHelper.formatFileSize(3 * 1024 * 1024));
        assertEquals("2.0 GB", MdmHelper.formatFileSize(Integer.MAX_VALUE));
    }
}
