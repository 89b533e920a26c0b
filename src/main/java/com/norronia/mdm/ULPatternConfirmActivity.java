/*
 * Confirms a drawn pattern by checking it with PatternStore against the saved one. Stealth mode is
 * the inverse of the "pref_key_pattern_visible" preference, read with the library's default value
 * when it is unset.
 */
package com.norronia.mdm;

import android.os.Bundle;

import com.galrodex.lock.pattern.ConfirmPatternActivity;
import com.galrodex.lock.pattern.PatternView;

import java.util.List;

import lib.pref.util.PreferenceUtils;

public class ULPatternConfirmActivity extends ConfirmPatternActivity {

    @Override
    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {
        return PatternStore.matches(pattern, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isStealthModeEnabled() {
        return !PreferenceUtils.getBoolean("pref_key_pattern_visible",
                PreferenceUtils.DEFAULT_VALUE, this);
    }
}
