package com.norronia.mdm;

import android.os.Bundle;

import com.galrodex.lock.pincode.PinCodeEntryActivity;

/**
 * Behaves exactly like PinCodeEntryActivity; nothing is overridden here.
 */
public class ULPinCodeConfirmActivity  extends PinCodeEntryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
