/*
 * Hides the whole button row right after the parent has built its views, so this confirm-pattern
 * screen can serve as a lock screen.
 */
package com.galrodex.lock.pattern;

import android.os.Bundle;
import android.view.View;

/**
 * A ConfirmPatternActivity for a lock screen: it shows no cancel or forgot-pattern button, so the
 * right pattern or the back key are the only ways out.
 */
public class BaseUnlockPatternActivity extends ConfirmPatternActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buttonContainer.setVisibility(View.GONE);
    }
}
