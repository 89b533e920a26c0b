/*
 * Sets up the shared PIN screen: onCreate inflates the layout and looks up the title image,
 * message text, eleven keypad keys and the dot row so that subclasses can use them. Subclasses
 * must call super.onCreate before touching any of these fields, because they stay null until then.
 * The delayed clear and message-reset helpers post fixed Runnable instances on the dot row view.
 * Each helper first removes its own pending instance, so at most one of each is ever queued.
 */
package com.galrodex.lock.pincode;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

public class BasePinCodeActivity extends AppCompatActivity
{
    protected TextView messageText;
    protected ImageView titleImage;
    PinRoundView pinRound;
    PinIntKeypadView keypad1;
    PinIntKeypadView keypad2;
    PinIntKeypadView keypad3;
    PinIntKeypadView keypad4;
    PinIntKeypadView keypad5;
    PinIntKeypadView keypad6;
    PinIntKeypadView keypad7;
    PinIntKeypadView keypad8;
    PinIntKeypadView keypad9;
    PinIntKeypadView keypad0;
    PinIntKeypadView keypadBack;
    /**
     * Reuses PinRoundView.reset, which empties the entered digits and sets the display mode back
     * to Correct. It is kept as a field so that cancelClearInput can remove exactly this instance.
     */
    private final Runnable clearInputRunnable = new Runnable() {
        @Override
        public void run() {
            pinRound.reset();
        }
    };
    /**
     * Restores the message from a string resource, while updateHint sets literal text, so the two
     * can show different wording.
     */
    private final Runnable resetMessageRunnable = new Runnable() {
        @Override
        public void run() {
            messageText.setText(StringRes.pl_input_pincode_to_unlock);
        }
    };

    /**
     * Switches both the title icon and the hint text together, so the icon always matches a
     * message that does or does not mention fingerprint input.
     */
    protected void updateHint(boolean fingerprintEnabled) {
        if(fingerprintEnabled)
        {
            titleImage.setImageResource(DrawableRes.img_fingerprint);
            messageText.setText("지문 또는 잠금해제 비밀번호를 입력해주세요.");
        }
        else
        {
            titleImage.setImageResource(DrawableRes.img_lockpincode);
            messageText.setText("잠금해제 비밀번호를 입력해주세요.");
        }
    }

    /**
     * Cancelling first restarts the 500 ms delay instead of stacking resets. For example, calls at
     * 0 ms and 300 ms clear the input only once, at 800 ms.
     */
    protected void clearInputDelayed() {
        cancelClearInput();
        pinRound.postDelayed(clearInputRunnable, 500);
    }

    /**
     * Follows the same cancel-then-post rule as clearInputDelayed, with its own runnable, so the
     * two delays are independent.
     */
    protected void resetMessageDelayed() {
        cancelResetMessage();
        pinRound.postDelayed(resetMessageRunnable, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or each lookup returns null.
        setContentView(LayoutRes.activity_pincodeview);
        titleImage = findViewById(IdRes.titleview);

        messageText = findViewById(IdRes.pl_message_text);

        keypad1 = findViewById(IdRes.key_num1);
        keypad2 = findViewById(IdRes.key_num2);
        keypad3 = findViewById(IdRes.key_num3);
        keypad4 = findViewById(IdRes.key_num4);
        keypad5 = findViewById(IdRes.key_num5);
        keypad6 = findViewById(IdRes.key_num6);
        keypad7 = findViewById(IdRes.key_num7);
        keypad8 = findViewById(IdRes.key_num8);
        keypad9 = findViewById(IdRes.key_num9);
        keypad0 = findViewById(IdRes.key_num0);
        keypadBack = findViewById(IdRes.key_back);
        // pinRound is also the handler host for both delayed runnables, so the delay helpers can
        // only be used after this assignment.
        pinRound = findViewById(IdRes.key_input);
    }

    /**
     * Removes only clearInputRunnable; a pending message reset stays queued.
     */
    protected void cancelClearInput() {
        pinRound.removeCallbacks(clearInputRunnable);
    }

    protected void cancelResetMessage() {
        pinRound.removeCallbacks(resetMessageRunnable);
    }

}
