/*
 * Shows a lock screen that asks for the saved unlock pattern, checks each attempt with
 * PatternStore, and turns stealth mode on unless "pref_key_pattern_visible" is set. While
 * "config_ul_fingerprint" is true, it calls setFingerprintMode(false) in both onCreate and
 * onResume. Pressing back does not return to the app: it finishes the task's activities and ends
 * the process.
 */
package com.norronia.mdm;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.galrodex.lock.pattern.BaseUnlockPatternActivity;
import com.galrodex.lock.pattern.PatternView;

import java.util.List;

import lib.pref.util.PreferenceUtils;

public class UnlockPatternActivity extends BaseUnlockPatternActivity {

    SharedPreferences prefs = null;

    @Override
    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {
        return PatternStore.matches(pattern, this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MdmHelper.logMessage("UnlockPatternActivity", "onBackPressed");
        // exitApp runs after super.onBackPressed has already begun finishing this activity.
        exitApp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("config_ul_fingerprint", false)){
            setFingerprintMode(false);
        }
    }

    @Override
    protected void onResume() {

        // prefs is normally set in onCreate; this re-reads the default preferences if it is still
        // null.
        if (prefs == null) {
            prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this);
        }
        if (prefs.getBoolean("config_ul_fingerprint", false)) {
            setFingerprintMode(false);
        }
        super.onResume();
    }

    @Override
    protected boolean isStealthModeEnabled() {
        return !PreferenceUtils.getBoolean("pref_key_pattern_visible",
                PreferenceUtils.DEFAULT_VALUE, this);
    }

    @Override
    protected void finishWithSuccess() {
        super.finishWithSuccess();
    }

    public void exitApp() {
        android.support.v4.app.ActivityCompat.finishAffinity(this);
        // close this task's activities, then end the whole process
        System.runFinalizersOnExit(true);
        System.exit(0);

    }

}
