/*
 * Base screen for pattern entry: onCreate inflates one layout and caches the icon, message,
 * pattern and button views in protected fields that subclasses fill with text and listeners. Two
 * runnables are posted on the pattern view with a one-second delay: one clears the drawn pattern
 * and the other restores the draw-to-unlock prompt. Each post first cancels the same runnable, so
 * only one of each is ever pending. Every helper touches the cached views, so it may be called
 * only after onCreate has run.
 */
package com.galrodex.lock.pattern;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BasePatternActivity extends android.support.v7.app.AppCompatActivity {

    protected PatternView patternView;
    protected ImageView iconView;
    protected TextView messageView;
    protected Button leftButton;
    protected Button rightButton;
    protected LinearLayout buttonContainer;
    private final Runnable clearPatternTask = new Runnable() {

        @Override
        public void run() {
            patternView.clearPattern();
        }
    };
    private final Runnable resetMessageTask = new Runnable() {

        @Override
        public void run() {
            messageView.setText(StringRes.pl_draw_pattern_to_unlock);
        }
    };

    protected void cancelClearPattern() {
        patternView.removeCallbacks(clearPatternTask);
    }

    protected void cancelResetMessage() {
        patternView.removeCallbacks(resetMessageTask);
    }

    /**
     * Switches the icon and the hard-coded prompt text together; a pending resetMessageDelayed
     * task later overwrites the prompt set here.
     */
    protected void setFingerprintMode(boolean isFingerprintMode) {
        if (isFingerprintMode) {
            iconView.setImageResource(DrawableRes.img_fingerprint);
            messageView.setText("지문 또는 잠금해제 패턴을 입력해주세요.");
        } else {
            iconView.setImageResource(DrawableRes.img_lockpattern);
            messageView.setText("잠금해제 패턴을 입력해주세요.");
        }
    }

    protected void clearPatternDelayed() {
        cancelClearPattern();
        patternView.postDelayed(clearPatternTask, 1000);
    }

    protected void resetMessageDelayed() {
        cancelResetMessage();
        patternView.postDelayed(resetMessageTask, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.base_pattern_activity);
        iconView = findViewById(IdRes.titleview);
        messageView = findViewById(IdRes.pl_message_text);
        patternView = findViewById(IdRes.pl_pattern);
        buttonContainer = findViewById(IdRes.pl_button_container);
        leftButton = findViewById(IdRes.pl_left_button);
        rightButton = findViewById(IdRes.pl_right_button);
    }

}
