package com.norronia.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.Dialog;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;

import java.io.File;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the bottom bar, and its return to CoviMobileApp. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private CoviMobileApp app;
    private Intent settingIntent;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        MdmTestSupport.standIn(false);
        MdmTestSupport.device(MdmTestSupport.REGISTERED_DEVICE);
        app = MdmTestSupport.launch(null).get();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Clears what the app started during launch, so openSettings reads the settings intent and
        // nothing older.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() throws Exception {
        MdmTestSupport.stopStandIn();
    }

    private Setting openSettings() {
        app.findViewById(R.id.ivBtmSetting).performClick();
        settingIntent = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Setting.class.getName(), settingIntent.getComponent().getClassName());
        return Robolectric.buildActivity(Setting.class, settingIntent).setup().get();
    }

    /** Picks a value in a list preference, as the user does in its dialog. */
    private static void choose(Setting setting, String key, String value) {
        ListPreference preference = (ListPreference) setting.getPreferenceScreen().findPreference(key);
        // Calls the change listener directly and stores the value only when it accepts it, as
        // ListPreference does after its dialog; idling then runs any work the listener posted.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setValue(value);
        }
        MdmTestSupport.idle();
    }

    private static void login(String userId, String password) {
        // Fills the latest alert dialog, the one the auto-login choice opens, and confirms it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_userid)).setText(userId);
        ((EditText) dialog.findViewById(R.id.et_pwd)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MdmTestSupport.idle();
    }

    @Test
    public void autoLoginRefusedThenAcceptedStoresEncryptedCredentials() {
        Setting setting = openSettings();
        // The version row shows the version label as its title and the app version as its summary.
        assertEquals(app.getString(R.string.lbl_version), setting.getPreferenceScreen().findPreference("set_version").getTitle());
        assertEquals("1.0.0", setting.getPreferenceScreen().findPreference("set_version").getSummary());
        // Turning auto-login on asks for credentials; a wrong password shows the server's message
        // and closes the screen.
        choose(setting, "set_login", "1");
        login(MdmTestSupport.USER, "wrong");
        assertEquals("The ID or password is wrong.", ShadowToast.getTextOfLatestToast());
        assertTrue(setting.isFinishing());

        // Returning RESULT_CANCELED makes the app open settings again, so the next activity
        // started for a result is a fresh Setting.
        shadowOf(app).receiveResult(settingIntent, Activity.RESULT_CANCELED, null);
        settingIntent = shadowOf(app).getNextStartedActivityForResult().intent;
        setting = Robolectric.buildActivity(Setting.class, settingIntent).setup().get();
        login(MdmTestSupport.USER, MdmTestSupport.PASSWORD);
        // A right password keeps the screen open, stores both values encrypted, enables the
        // app-lock row and opens ConfigUnlockActivity.
        assertFalse(setting.isFinishing());
        assertEquals(MdmTestSupport.USER, MdmHelper.decryptString(prefs.getString("setting_cred_uid", "")));
        assertEquals(MdmTestSupport.PASSWORD, MdmHelper.decryptString(prefs.getString("setting_cred_pwd", "")));
        assertTrue(setting.getPreferenceScreen().findPreference("set_applock").isEnabled());
        assertEquals(ConfigUnlockActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        setting.onBackPressed();
        // The result the screen set on back is passed on, and the app then loads the login page
        // with extra headers.
        shadowOf(app).receiveResult(settingIntent, shadowOf(setting).getResultCode(), null);
        assertEquals(app.getString(R.string.Uri_Login), shadowOf(app.webView).getLastLoadedUrl());
        java.util.Map<String, String> headers = shadowOf(app.webView).getLastAdditionalHttpHeaders();
        // The token decrypts to user, password and language joined by bars, with more after them;
        // a line break in either header value would split the HTTP header.
        assertTrue(MdmHelper.decryptString(headers.get("mobiletoken")).startsWith(MdmTestSupport.USER + "|" + MdmTestSupport.PASSWORD + "|en|"));
        assertFalse(headers.get("mobiletoken").contains("\n") || headers.get("mobileapphash").contains("\n"));
    }

    @Test
    public void autoLoginOffClearsCredentialsAndLocks() {
        prefs.edit().putString("set_login", "1").putString("setting_cred_uid", MdmHelper.encryptString("a"))
                .putString("setting_cred_pwd", MdmHelper.encryptString("b")).putBoolean("config_ul_pincode", true).commit();
        BaseActivity.skipLockCheck = true;
        Setting setting = openSettings();
        assertTrue(setting.getPreferenceScreen().findPreference("set_applock").isEnabled());
        // Turning auto-login off empties the stored user ID, switches the pincode lock off and
        // disables the app-lock row.
        choose(setting, "set_login", "0");
        assertEquals("", prefs.getString("setting_cred_uid", "x"));
        assertFalse(prefs.getBoolean("config_ul_pincode", true));
        assertFalse(setting.getPreferenceScreen().findPreference("set_applock").isEnabled());
    }

    @Test
    public void choosingEnglishReopensSettingsAndTellsTheLoginPage() throws Exception {
        // Starting from Korean makes choosing "1" a change of language, and that change finishes
        // the screen.
        MdmHelper.appLanguage = MdmHelper.Language.Korean;
        Setting setting = openSettings();
        choose(setting, "set_lng", "1");
        assertTrue(setting.isFinishing());
        assertEquals("en", MdmTestSupport.bridge(app, "GetAppLang"));

        // After the cancelled result the app reopens settings and tells the login page the new
        // language through a javascript URL.
        shadowOf(app).receiveResult(settingIntent, Activity.RESULT_CANCELED, null);
        assertEquals(Setting.class.getName(), shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(shadowOf(app.webView).getLastLoadedUrl().contains("SetLoginLang('en')"));
    }

    @Test
    public void versionRowDownloadsTheUpdateAndDeletesAnArchiveNotSignedAsThisApp() throws Exception {
        Setting setting = openSettings();
        Preference version = setting.getPreferenceScreen().findPreference("set_version");
        shadowOf(setting).clearNextStartedActivities();
        // The click listener is called directly; it shows a wait dialog while the download runs
        // off the main thread.
        version.getOnPreferenceClickListener().onPreferenceClick(version);
        Dialog wait = ShadowDialog.getLatestDialog();
        // Polls at most 100 times, 50 ms apart, about five seconds in all, idling the main looper
        // each time so the dialog can be dismissed.
        for (int i = 0; i < 100 && wait.isShowing(); i++) {
            Thread.sleep(50);
            MdmTestSupport.idle();
        }
        assertFalse(wait.isShowing());
        // The downloaded archive is not signed as this app, so it is deleted and no installer is
        // started.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "NorroniaMDM/NorroniaMDM.apk").exists());
        assertNull(shadowOf(setting).getNextStartedActivity());
    }

    @Test
    public void versionRowSaysSoWhenTheDownloadFails() throws Exception {
        Setting setting = openSettings();
        MdmTestSupport.stopStandIn();
        Preference version = setting.getPreferenceScreen().findPreference("set_version");
        shadowOf(setting).clearNextStartedActivities();
        version.getOnPreferenceClickListener().onPreferenceClick(version);
        Dialog wait = ShadowDialog.getLatestDialog();
        // Waits for both the dismissed dialog and the started failure screen, since they come in
        // separate steps.
        MdmTestSupport.await(() -> !wait.isShowing() && shadowOf(setting).peekNextStartedActivity() != null);
        assertEquals(setting.getString(R.string.lbl_fail), shadowOf(setting).getNextStartedActivity().getStringExtra("Title"));
    }

    @Test
    public void backClearsCredentialsUnlessAutoLoginIsOn() {
        // With auto-login on, back leaves the credentials in place and returns RESULT_OK.
        prefs.edit().putString("set_login", "1").putString("setting_cred_uid", "u").putString("setting_cred_pwd", "p").commit();
        Setting setting = openSettings();
        setting.onBackPressed();
        assertEquals("u", prefs.getString("setting_cred_uid", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());

        // With auto-login off, back empties both stored values.
        prefs.edit().putString("set_login", "0").commit();
        setting = openSettings();
        setting.onBackPressed();
        assertEquals("", prefs.getString("setting_cred_uid", "x"));
        assertEquals("", prefs.getString("setting_cred_pwd", "x"));
    }
}
