/*
 * Shows a lock screen that asks for the saved PIN and checks each entry with PinCodeStore. While
 * "config_ul_fingerprint" is set, it calls updateHint(false) in onCreate and again on every
 * onResume. Pressing back does not return to the app; it finishes the task's activities and ends
 * the process with System.exit(0).
 */
package com.norronia.mdm;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.galrodex.lock.pincode.PinCodeEntryActivity;

import java.util.ArrayList;

public class UnlockPinCodeActivity extends PinCodeEntryActivity {
    SharedPreferences prefs = null;

    @Override
    protected boolean isPinCorrect(ArrayList<Integer> pin) {
        return PinCodeStore.matches(pin, this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MdmHelper.logMessage("UnlockPinCodeActivity", "onBackPressed");
        exitApp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("config_ul_fingerprint", false)) {
            updateHint(false);
        }
    }

    @Override
    protected void onResume() {

        // Falls back to loading the default preferences if prefs is still null when the screen
        // resumes.
        if (prefs == null) {
            prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this);
        }
        if (prefs.getBoolean("config_ul_fingerprint", false)) {
            updateHint(false);
        }
        super.onResume();
    }

    @Override
    protected void onPinAccepted() {
        super.onPinAccepted();
    }

    public void exitApp() {
        // finishAffinity closes this activity and those below it that share its affinity before
        // the process is ended.
        android.support.v4.app.ActivityCompat.finishAffinity(this);
        System.runFinalizersOnExit(true);
        System.exit(0);
    }
}
