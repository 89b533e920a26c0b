/*
 * Base screen that loads the default shared preferences into a static field shared by every
 * subclass, then sends the user to a lock screen unless the one-shot skipLockCheck flag is set.
 * Pattern lock takes priority over PIN. Each lock goes to its unlock screen when a stored hash
 * exists and to its setup screen otherwise. The flag is cleared the first time it is read, so it
 * skips exactly one check.
 */
package com.norronia.mdm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Built from the runtime subclass, so a subclass named X logs under "BaseActivity|X".
     */
    protected final String logTag = "BaseActivity|" + getClass().getSimpleName();

    public void log(String message) {
        MdmHelper.logMessage(logTag, message);
    }

    public static SharedPreferences preferences;
    /**
     * One-shot switch: setting it true lets the next onCreate of any subclass skip the lock
     * redirect, and that onCreate sets it back to false.
     */
    public static boolean skipLockCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MdmHelper.logMessage(logTag, "onCreate");

        super.onCreate(savedInstanceState);

        getSharedPreferences("mDirect", Context.MODE_MULTI_PROCESS);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Returning here also skips the lock log line, so a skipped check leaves no lock entry in
        // the log.
        if (skipLockCheck) {
            skipLockCheck = false;
            return;
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //화면잠금순서
        String logMsg = " || 화면잠금> ";

        if (preferences.getBoolean("config_ul_pincode", false)) {
            logMsg += "비밀번호";
        }

        if (preferences.getBoolean("config_ul_pattern", false)) {
            logMsg += "패턴";
        }

        if (preferences.getBoolean("config_ul_fingerprint", false)) {
            logMsg += "/지문";
        }

        MdmHelper.logMessage(logTag, "앱 잠김 실행" + logMsg);

        // Both keys can be true at once; the pattern branch is tested first, so pattern wins over
        // PIN.
        if (preferences.getBoolean("config_ul_pattern", false) || preferences.getBoolean("config_ul_pincode", false)) {

            Intent intent = null;
            if (preferences.getBoolean("config_ul_pattern", false)) {
                if (PatternStore.isSet(this)) {
                    intent = new Intent(this, UnlockPatternActivity.class);
                } else {
                    intent = new Intent(this, ConfigUnlockPatternActivity.class);
                }
            } else if (preferences.getBoolean("config_ul_pincode", false)) {
                if (PinCodeStore.isSet(this)) {
                    intent = new Intent(this, UnlockPinCodeActivity.class);
                } else {
                    intent = new Intent(this, ConfigUnlockPinCodeActivity.class);
                }
            } else {
                return;
            }

            // 잠금 설정 화면이 자기 자신을 다시 열면 끝없이 쌓인다
            if (intent.getComponent().getClassName().equals(getClass().getName())) return;

            // This activity is not finished, so the lock screen opens on top of it and returning
            // from the lock screen lands back here.
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        MdmHelper.logMessage(logTag, "onResume");
        super.onResume();
    }

}
