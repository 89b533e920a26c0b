/*
 * Lets the user enter a new PIN with the base set-PIN screen and saves the entered numbers through
 * PinCodeStore.save, which the unlock screen checks against.
 */
package com.norronia.mdm;

import android.content.Intent;
import android.os.Bundle;

import com.galrodex.lock.pincode.PinCodeSetActivity;

import java.util.ArrayList;

public class ULPinCodeSetActivity  extends PinCodeSetActivity {

    @Override
    protected void onPinSet(ArrayList<Integer> pin) {
        PinCodeStore.save(pin, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String from = intent.getStringExtra("From");
    }
}
