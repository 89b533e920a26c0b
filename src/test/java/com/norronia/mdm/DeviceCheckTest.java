/*
 * Runs CoviMobileApp's launch against a fresh MDM test server in each test and checks what each
 * device state leads to. A registered device posts its push token, stores the policy in the
 * mDirect preferences and loads a groupLink extra. Candidate and disabled devices get a MsgShow
 * screen and the app finishes. A newer server version raises an update dialog whose buttons end
 * the app or hand the APK to the installer. FCMIDService posts a refreshed token only once
 * permission_alert is Y.
 */
package com.norronia.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The device check, policy, version check and push token against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCheckTest {
    /**
     * The server that setUp started; tests change its policy before launching, and read back what
     * the app posted to it.
     */
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        // Restarting for each test gives every test the server's initial state, whatever an
        // earlier test changed.
        server = MdmTestSupport.standIn(false);
    }

    @After
    public void tearDown() throws Exception {
        // Also resets the auto-close timer that a launch leaves running, so it cannot carry into
        // the next test.
        MdmTestSupport.stopStandIn();
    }

    @Test
    public void registeredDevicePostsItsTokenSavesThePolicyAndOpensTheGroupLink() throws Exception {
        MdmTestSupport.device(MdmTestSupport.REGISTERED_DEVICE);
        Bundle extras = new Bundle();
        // With this extra, the app is expected to load exactly this URL in its WebView instead of
        // the login page.
        extras.putString("groupLink", "http://127.0.0.1:28943/WebSite/Mail/Read.aspx?id=7");
        CoviMobileApp app = MdmTestSupport.launch(new Intent().putExtras(extras)).get();

        // The server records a push ID per IMEI; it must equal the Firebase token that the app
        // read.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.pushId(MdmTestSupport.REGISTERED_DEVICE));
        SharedPreferences policy = app.getSharedPreferences("mDirect", Context.MODE_PRIVATE);
        assertEquals("Auto", policy.getString("Status", ""));
        assertEquals("1.0.0", policy.getString("AppVer", ""));
        // The four flags read back from the saved policy must be true, true, true and false.
        assertTrue(app.isGwStatus() && app.isUidBind() && app.isLogInAuto() && !app.isLogOutAuto());
        assertEquals(app.getString(R.string.msg_valid_proceed), ((TextView) app.findViewById(R.id.text01)).getText().toString());
        assertEquals("http://127.0.0.1:28943/WebSite/Mail/Read.aspx?id=7", shadowOf(app.webView).getLastLoadedUrl());
    }

    @Test
    public void candidateAndDisabledDevicesAreToldSoAndTheAppEnds() throws Exception {
        MdmTestSupport.device(MdmTestSupport.CANDIDATE_DEVICE);
        CoviMobileApp candidate = MdmTestSupport.launch(null).get();
        // The device state is reported by starting MsgShow with the text in its Msg extra, after
        // which the activity finishes itself.
        Intent shown = shadowOf(candidate).getNextStartedActivity();
        assertEquals(MsgShow.class.getName(), shown.getComponent().getClassName());
        assertEquals(candidate.getString(R.string.msg_device_cand_wait), shown.getStringExtra("Msg"));
        assertTrue(candidate.isFinishing());

        // The second launch runs in the same JVM, so device() clears MdmHelper's static state
        // before it.
        MdmTestSupport.device(MdmTestSupport.DISABLED_DEVICE);
        CoviMobileApp disabled = MdmTestSupport.launch(null).get();
        shown = shadowOf(disabled).getNextStartedActivity();
        assertEquals(disabled.getString(R.string.msg_device_disabled_desc), shown.getStringExtra("Msg"));
        assertTrue(disabled.isFinishing());
    }

    @Test
    public void newerServerVersionAsksToUpdateAndCancelEndsTheApp() throws Exception {
        // The server announces 1.0.10 for MDM_ANDROID, which the app must treat as newer and so
        // ask to update.
        server.setPolicy("AppVer", "{\"MDM_ANDROID\":\"1.0.10\"}");
        MdmTestSupport.device(MdmTestSupport.REGISTERED_DEVICE);
        CoviMobileApp app = MdmTestSupport.launch(null).get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_update_confirm), shadowOf(dialog).getMessage());
        // No WebView is created while the update question is open, so nothing loads before the
        // user answers.
        assertNull(app.webView);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Anything the click posted runs here before the finish is checked.
        MdmTestSupport.idle();
        assertTrue(app.isFinishing());
    }

    @Test
    public void confirmingTheUpdateHandsTheDownloadToTheInstaller() throws Exception {
        server.setPolicy("AppVer", "{\"MDM_ANDROID\":\"1.0.10\"}");
        MdmTestSupport.device(MdmTestSupport.REGISTERED_DEVICE);
        CoviMobileApp app = MdmTestSupport.launch(null).get();
        // Launch-time starts such as the splash are dropped, so the next started activity is the
        // installer.
        shadowOf(app).clearNextStartedActivities();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This is the progress dialog shown during the download. The wait ends only when it has
        // closed and an activity was started, polling up to 400 times at 50 ms, about 20 seconds.
        android.app.Dialog wait = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        MdmTestSupport.await(() -> !wait.isShowing() && shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is passed through the app's FileProvider under app_folder, and the read grant
        // lets the installer open that content URI.
        assertEquals("content://com.norronia.mdm.provider/app_folder/NorroniaMDM.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void refreshedTokenIsPostedOnlyAfterThePermissionPrompt() throws Exception {
        MdmTestSupport.device(MdmTestSupport.REGISTERED_DEVICE);
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        // The service is started directly with the token refresh action; until permission_alert is
        // Y, the server must still hold NA for the device.
        Robolectric.buildService(FCMIDService.class, refresh).create().startCommand(0, 1);
        assertEquals("NA", server.pushId(MdmTestSupport.REGISTERED_DEVICE));

        // commit writes synchronously, so the second start already sees the flag.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("permission_alert", "Y").commit();
        Robolectric.buildService(FCMIDService.class, refresh).create().startCommand(0, 2);
        // The token must exist, so the equality below cannot pass with two nulls.
        assertNotNull(FirebaseInstanceId.getInstance().getToken());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.pushId(MdmTestSupport.REGISTERED_DEVICE));
    }
}
