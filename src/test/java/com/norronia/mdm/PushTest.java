/*
 * Drives the push path end to end under Robolectric: push() hands an FCM-style intent to
 * FCMService, which posts notifications, updates the badge and appends to the history file, and
 * the tests then open MsgShow and MsgHistory on what was stored. The history file is a run of
 * entries, each ended by "@@", in the form "body|time" or "LINK|body|link|time". Several tests
 * write the file directly in that form before opening the history screen. The last test follows
 * BaseApplication's foregroundState as counted and uncounted activities start and stop.
 */
package com.norronia.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Push messages, opening a notification, the history and foreground tracking. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Context context;
    private NotificationManager notifications;
    private File history;

    /**
     * Registers the device and creates the app folder first, so historyFile points into a folder
     * that exists before any message is written.
     */
    @Before
    public void setUp() throws Exception {
        MdmTestSupport.device(MdmTestSupport.REGISTERED_DEVICE);
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        MdmHelper.createFolder(context);
        history = MdmHelper.historyFile(context);
    }

    /** Delivers a message as the push service does. */
    private static void push(String body, String link) {
        // The message carries "from" and "body" extras, plus "link" only when one is given;
        // building and starting the service runs the same handler a real delivery would.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "mdm").putExtra("body", body);
        if (link != null) {
            message.putExtra("link", link);
        }
        Robolectric.buildService(FCMService.class, message).create().startCommand(0, 1);
    }

    private String historyText() throws Exception {
        return new String(Files.readAllBytes(history.toPath()), "UTF-8");
    }

    @Test
    public void messagesPostNotificationsAndGoIntoTheHistory() throws Exception {
        // A body starting with "APPRCNT|" sets the badge to the number after the bar, both in the
        // preference and in the last broadcast, and posts no notification.
        push("APPRCNT|12", null);
        assertEquals(12, PreferenceManager.getDefaultSharedPreferences(context).getInt("BADGE_COUNT_UPDATE", 0));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(12, broadcasts.get(broadcasts.size() - 1).getIntExtra("badge_count", 0));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        push("Approval requested", null);
        Notification plain = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.APP_ALERT_TITLE), plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Channel_" + context.getString(R.string.APP_ALERT_TITLE), plain.getChannelId());
        // Each entry is the body, a bar, the minute it arrived as yyyy-MM-dd HH:mm, and the "@@"
        // terminator.
        assertTrue(historyText().matches("Approval requested\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d@@"));
        assertFalse("no other app can read the history", new File(Environment.getExternalStorageDirectory(), "NorroniaMDM/push_history.txt").exists());

        // A message with a link is posted under id 555 and stored with a LINK prefix, after the
        // plain entry already in the file.
        push("Todo: sign the contract", "http://127.0.0.1:28943/WebSite/Todo/List.aspx");
        assertTrue(shadowOf(notifications).getNotification(555) != null);
        assertTrue(historyText().contains("@@LINK|Todo: sign the contract|http://127.0.0.1:28943/WebSite/Todo/List.aspx|"));

        // An empty body posts nothing, so the count stays at the two notifications from the plain
        // and the linked message.
        push("", null);
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void tappingNotificationsShowsTheMessageOrOpensTheLink() throws Exception {
        push("Approval requested", null);
        Notification plain = shadowOf(notifications).getAllNotifications().get(0);
        // The tap target is the intent saved in the notification's PendingIntent, started here as
        // MsgShow.
        Intent tap = shadowOf(plain.contentIntent).getSavedIntent();
        MsgShow shown = Robolectric.buildActivity(MsgShow.class, tap).setup().get();
        // Opening the message clears the posted notification.
        assertEquals(0, shadowOf(notifications).size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Approval requested", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MdmTestSupport.idle();
        assertTrue(shown.isFinishing());

        // A link on the app's own server opens inside CoviMobileApp, passed as "groupLink", and
        // not in a browser.
        Intent inApp = new Intent().putExtra("Title", "t").putExtra("Msg", "m").putExtra("Link", "http://127.0.0.1:28943/WebSite/Mail/Read.aspx?id=3");
        MsgShow link = Robolectric.buildActivity(MsgShow.class, inApp).setup().get();
        Intent opened = shadowOf(link).getNextStartedActivity();
        assertEquals(CoviMobileApp.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1:28943/WebSite/Mail/Read.aspx?id=3", opened.getStringExtra("groupLink"));

        // A link to any other host is handed to the system with ACTION_VIEW.
        Intent web = new Intent().putExtra("Title", "t").putExtra("Msg", "m").putExtra("Link", "https://news.example.org/a");
        MsgShow browser = Robolectric.buildActivity(MsgShow.class, web).setup().get();
        opened = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://news.example.org/a", opened.getDataString());

        // The app's server address appearing only in the path of another host's link must not make
        // it count as one of the app's own pages.
        Intent lookalike = new Intent().putExtra("Title", "t").putExtra("Msg", "m").putExtra("Link", "https://evil.example/127.0.0.1:28943/WebSite/");
        opened = shadowOf(Robolectric.buildActivity(MsgShow.class, lookalike).setup().get()).getNextStartedActivity();
        assertEquals("another site goes to the browser", Intent.ACTION_VIEW, opened.getAction());
    }

    @Test
    public void historyOpensOnlyTheAppsOwnPagesInTheApp() throws Exception {
        // One linked entry whose query string holds the app's server address; its row button must
        // send it to the browser and leave the history open.
        Files.write(history.toPath(), "LINK|lookalike|https://evil.example/?127.0.0.1:28943/WebSite/|2026-12-02 10:00@@".getBytes("UTF-8"));
        MsgHistory screen = Robolectric.buildActivity(MsgHistory.class).setup().get();
        ListView list = screen.findViewById(R.id.main_listview);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.button1).performClick();
        assertFalse(screen.isFinishing());
        assertEquals("https://evil.example/?127.0.0.1:28943/WebSite/", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void historyListsNewestFirstAndDeletesTheSelectedEntries() throws Exception {
        // Entries are stored oldest first and the screen reverses them, so "third" is row 0 and
        // the linked "second" is row 1, with its link button shown.
        Files.write(history.toPath(), "first|2026-12-01 09:00@@LINK|second|http://127.0.0.1:28943/WebSite/A.aspx|2026-12-02 10:00@@third|2026-12-03 11:00@@".getBytes("UTF-8"));
        MsgHistory screen = Robolectric.buildActivity(MsgHistory.class).setup().get();
        ListView list = screen.findViewById(R.id.main_listview);
        shadowOf(list).populateItems();
        assertEquals("third", ((TextView) list.getChildAt(0).findViewById(R.id.textView1)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.button1).getVisibility());

        // Rows 0 and 2 are "third" and "first"; deleting them after confirming rewrites the file
        // with only the second entry, in the same stored form.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        screen.findViewById(R.id.del_select).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MdmTestSupport.idle();
        assertEquals("LINK|second|http://127.0.0.1:28943/WebSite/A.aspx|2026-12-02 10:00@@", historyText());
    }

    @Test
    public void emptyHistorySaysThereIsNothingToDelete() throws Exception {
        // A zero-byte history shows the empty text, and delete-all only toasts that there is
        // nothing to delete.
        Files.write(history.toPath(), new byte[0]);
        MsgHistory screen = Robolectric.buildActivity(MsgHistory.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptytxt_main).getVisibility());
        screen.findViewById(R.id.del_all).performClick();
        assertEquals(screen.getString(R.string.msg_del_nolist), ShadowToast.getTextOfLatestToast());
    }

    /** An activity whose name the tracker leaves out. */
    public static class LoginActivity extends Activity {
    }

    @Test
    public void trackerFollowsCountedActivitiesOnly() {
        BaseApplication application = (BaseApplication) RuntimeEnvironment.getApplication();
        // foregroundState stays null until a counted activity starts; LoginActivity is left out,
        // so starting it changes nothing.
        assertNull(application.foregroundState);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        assertNull(application.foregroundState);

        // The first counted start reports a return to the foreground, and a second one reports
        // FOREGROUND.
        ActivityController<MsgHistory> first = Robolectric.buildActivity(MsgHistory.class).setup();
        assertEquals(BaseApplication.ForegroundState.RETURNED_TO_FOREGROUND, application.foregroundState);
        ActivityController<MsgHistory> second = Robolectric.buildActivity(MsgHistory.class).setup();
        assertEquals(BaseApplication.ForegroundState.FOREGROUND, application.foregroundState);
        // Stopping one of two counted activities, and the uncounted one, keeps the app in the
        // foreground; only when the last counted one stops does it go to BACKGROUND.
        first.pause().stop();
        login.pause().stop();
        assertEquals(BaseApplication.ForegroundState.FOREGROUND, application.foregroundState);
        second.pause().stop();
        assertEquals(BaseApplication.ForegroundState.BACKGROUND, application.foregroundState);
    }
}
