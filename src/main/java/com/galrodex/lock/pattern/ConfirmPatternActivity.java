/*
 * Confirmation screen for a drawn pattern that reports the outcome through the activity result. A
 * match gives RESULT_OK, the left button gives RESULT_CANCELED, and the forgot-pattern right
 * button gives RESULT_FIRST_USER. onCreate registers it as the pattern view's listener. A mismatch
 * keeps the screen open, shows the wrong-pattern message in Wrong mode, announces it for
 * accessibility and increments failedAttempts, which survives recreation through the saved-state
 * bundle.
 */
package com.galrodex.lock.pattern;

import android.os.Bundle;
import android.view.View;

import com.galrodex.lock.pincode.AccessibilityAnnouncer;

import java.util.List;

public class ConfirmPatternActivity extends BasePatternActivity implements PatternView.PatternListener {

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {

    }

    @Override
    public void onPatternStart() {
        // When a new stroke begins, a pending clear is cancelled so it cannot wipe the stroke, and
        // a Wrong display left by the last attempt is reset to Correct.
        cancelClearPattern();
        patternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    /**
     * Accepts every pattern, so onPatternDetected always finishes with RESULT_OK unless a subclass
     * overrides this check.
     */
    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {
        return true;
    }

    @Override
    public void onPatternCleared() {
        cancelClearPattern();
    }

    protected void onCancelClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }

    protected void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    protected void onForgotPatternClicked() {
        setResult(RESULT_FIRST_USER);
        finish();
    }

    protected void incrementFailedAttempts() {
        failedAttempts++;
    }

    protected int failedAttempts;

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        if (isPatternCorrect(pattern)) {
            finishWithSuccess();
        } else {
            messageView.setText(StringRes.pl_wrong_pattern_confirm);
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            AccessibilityAnnouncer.announce(messageView, messageView.getText());
            incrementFailedAttempts();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageView.setText(StringRes.pl_draw_pattern_to_unlock);
        patternView.setInStealthMode(isStealthModeEnabled());
        patternView.setOnPatternListener(this);

        leftButton.setText(StringRes.pl_cancel);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });
        rightButton.setText(StringRes.pl_forgot_pattern);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotPatternClicked();
            }
        });

        AccessibilityAnnouncer.announce(messageView, messageView.getText());
        // A fresh start has no bundle and begins at zero, while recreation restores the count that
        // onSaveInstanceState wrote under the same key.
        failedAttempts = savedInstanceState != null ? savedInstanceState.getInt("num_failed_attempts") : 0;
    }

    protected boolean isStealthModeEnabled() {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("num_failed_attempts", failedAttempts);
    }
}
