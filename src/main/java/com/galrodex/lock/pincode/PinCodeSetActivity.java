/*
 * Runs two-step PIN creation: the user enters a PIN, then enters it again to confirm. PinRoundView
 * reports each full entry through onPinCodeEntered, and the Stage state machine decides the next
 * step. setStage applies that step's message and dot-row handling. On a match it calls the
 * onPinSet hook and finishes with result -1. The stage and the first PIN are saved across
 * recreation, with the PIN stored through PinCodeHelper.encodePin.
 */
package com.galrodex.lock.pincode;

import android.os.Bundle;

import java.util.ArrayList;

public class PinCodeSetActivity extends BasePinCodeActivity implements PinIntKeypadView.KeyClickListener, PinRoundView.PinCodeListener {
    private Stage stage;
    /**
     * Set only in the Input stage and compared against in Confirm and ConfirmWrong.
     */
    private ArrayList<Integer> firstPin;

    /**
     * For ConfirmCorrect there is no break, but it is the last case, so control goes straight to
     * the announcement check. onPinSet runs before finishWithResult, so a subclass sees the PIN
     * before the activity finishes.
     */
    private void setStage(PinCodeSetActivity.Stage newStage) {
        PinCodeSetActivity.Stage oldStage = this.stage;
        this.stage = newStage;
        this.messageText.setText(newStage.titleRes);
        this.pinRound.setInputEnabled(this.stage.inputEnabled);
        switch (this.stage) {
            case Input:
            case Confirm:
                this.pinRound.reset();
                break;
            case ConfirmWrong:
                this.pinRound.setDisplayMode(PinRoundView.DisplayMode.Wrong);
                this.pinRound.reset();
                break;
            case ConfirmCorrect:
                this.onPinSet(this.firstPin);
                this.finishWithResult();
        }

        // Announcing only on a stage change means a second wrong confirmation, ConfirmWrong to
        // ConfirmWrong, is not announced again.
        if (oldStage != this.stage) {
            AccessibilityAnnouncer.announce(this.messageText, this.messageText.getText());
        }
    }

    @Override
    public void onKeyClick(int digit) {
        this.inputDigit(digit);
    }

    @Override
    public void onPinCodeEntered(ArrayList<Integer> code) {
        PinCodeSetActivity.Stage nextStage;
        switch (stage) {
            case Input:
                // Copies the list because code is PinRoundView's own inputCode, which setStage
                // then empties through pinRound.reset.
                this.firstPin = new ArrayList<>(code);
                nextStage = PinCodeSetActivity.Stage.Confirm;
                break;
            case Confirm:
            case ConfirmWrong:
                // List.equals compares element by element, so [1,2,3,4] matches only the same
                // digits in the same order.
                nextStage = code.equals(this.firstPin) ? PinCodeSetActivity.Stage.ConfirmCorrect : PinCodeSetActivity.Stage.ConfirmWrong;
                break;
            case ConfirmCorrect:
            default:
                throw new IllegalStateException("Unexpected stage " + this.stage + " when entering the pincode.");
        }

        this.setStage(nextStage);
    }

    /**
     * Empty by default; a subclass overrides it to store the confirmed PIN.
     */
    protected void onPinSet(ArrayList<Integer> pin) {
    }

    /**
     * A key value of -1, from the back key, deletes the last digit in PinRoundView.updateInput.
     */
    public void inputDigit(int key) {
        this.pinRound.updateInput(key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already looked up these views, so they are non-null here.
        this.keypad1.setPinIntKeypadViewClickListener(this);
        this.keypad2.setPinIntKeypadViewClickListener(this);
        this.keypad3.setPinIntKeypadViewClickListener(this);
        this.keypad4.setPinIntKeypadViewClickListener(this);
        this.keypad5.setPinIntKeypadViewClickListener(this);
        this.keypad6.setPinIntKeypadViewClickListener(this);
        this.keypad7.setPinIntKeypadViewClickListener(this);
        this.keypad8.setPinIntKeypadViewClickListener(this);
        this.keypad9.setPinIntKeypadViewClickListener(this);
        this.keypad0.setPinIntKeypadViewClickListener(this);
        this.keypadBack.setPinIntKeypadViewClickListener(this);
        this.pinRound.setPinCodeListener(this);
        PinCodeSetActivity.Stage stage;
        if (savedInstanceState == null) {
            stage = PinCodeSetActivity.Stage.Input;
        } else {
            String pinBase64 = savedInstanceState.getString("pin");
            if (pinBase64 != null) {
                this.firstPin = PinCodeHelper.parsePin(pinBase64);
            }

            // Restoring by ordinal depends on the order of the Stage constants; reordering them
            // maps saved states to different stages. If "stage_n" is missing, getInt returns 0,
            // which is Input.
            stage = PinCodeSetActivity.Stage.values()[savedInstanceState.getInt("stage_n")];
        }

        this.setStage(stage);
    }

    /**
     * Saves the stage ordinal and, once entered, the first PIN so a confirmation in progress
     * survives recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("stage_n", this.stage.ordinal());
        if (this.firstPin != null) {
            outState.putString("pin", PinCodeHelper.encodePin(this.firstPin));
        }

    }

    protected void finishWithResult() {
        // -1 is the value of Activity.RESULT_OK.
        this.setResult(-1);
        this.finish();
    }

    /**
     * Each step carries its message resource and its input flag; only ConfirmCorrect turns input
     * off.
     */
    private enum Stage {
        Input(StringRes.pl_input_pin, true),
        Confirm(StringRes.pl_confirm_input, true),
        ConfirmWrong(StringRes.pl_wrong_input, true),
        ConfirmCorrect(StringRes.pl_input_confirmed, false);

        public final int titleRes;
        public final boolean inputEnabled;

        Stage(int titleRes, boolean inputEnabled) {
            this.titleRes = titleRes;
            this.inputEnabled = inputEnabled;
        }
    }
}
