/*
 * Drives PIN entry on a keypad screen. Every key press goes to the round digit display, which
 * reports the entered digits back through onPinCodeEntered. The activity then either finishes with
 * RESULT_OK or shows a wrong-PIN message. The keypad, display and message views are inherited
 * fields, and onCreate wires this activity to them as listeners.
 */
package com.galrodex.lock.pincode;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;

public class PinCodeEntryActivity extends BasePinCodeActivity
 implements PinIntKeypadView.KeyClickListener, PinRoundView.PinCodeListener{


  protected void onPinAccepted(){
    setResult(Activity.RESULT_OK);
    finish();
  }
  /**
   * Called last on rejection, after the message, wrong display mode, delayed resets and
   * announcement are all queued; it does nothing here.
   */
  protected void onPinRejected(){

  }

  @Override public void onKeyClick(int val) {
      showDigit(val);
  }
 

  /**
   * On a mismatch the message and display mode change at once, and the delayed calls put input and
   * message back later. The announcement reads the freshly set message aloud for screen reader
   * users.
   */
  @Override public void onPinCodeEntered(ArrayList<Integer> inputPinArray) {
    if (isPinCorrect(inputPinArray)) {
      onPinAccepted();
    } else {
      messageText.setText(StringRes.pl_wrong_pincode_confirm);
      pinRound.setDisplayMode(PinRoundView.DisplayMode.Wrong);
      clearInputDelayed();
      resetMessageDelayed();
      AccessibilityAnnouncer.announce(messageText, messageText.getText());
      onPinRejected();
    }
  }


  protected boolean isPinCorrect(ArrayList<Integer> enteredPinArray){
    return true;
  }


  /**
   * Passes the key value straight to the display, which holds the entered digits.
   */
  public void showDigit(int val) {
    pinRound.updateInput( val);
  }



  @Override protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    // Listeners are attached only after the base onCreate has run, so the inherited view fields
    // are used after base setup.
    keypad1.setPinIntKeypadViewClickListener(this);
    keypad2.setPinIntKeypadViewClickListener(this);
    keypad3.setPinIntKeypadViewClickListener(this);
    keypad4.setPinIntKeypadViewClickListener(this);
    keypad5.setPinIntKeypadViewClickListener(this);
    keypad6.setPinIntKeypadViewClickListener(this);
    keypad7.setPinIntKeypadViewClickListener(this);
    keypad8.setPinIntKeypadViewClickListener(this);
    keypad9.setPinIntKeypadViewClickListener(this);
    keypad0.setPinIntKeypadViewClickListener(this);
    // The back key shares this listener, so its value also reaches showDigit and the display's
    // updateInput.
    keypadBack.setPinIntKeypadViewClickListener(this);

    pinRound.setPinCodeListener(this);

    messageText.setText(StringRes.pl_input_pin_to_unlock);
    // Announces the initial prompt so screen reader users hear what to enter.
    AccessibilityAnnouncer.announce(messageText, messageText.getText());
  }




  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

}
