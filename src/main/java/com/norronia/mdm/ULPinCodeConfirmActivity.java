package com.norronia.mdm;

import android.os.Bundle;

import com.galrodex.lock.pincode.ConfirmPinCodeActivity;

/**
 * Behaves exactly like ConfirmPinCodeActivity; nothing is overridden here.
 */
public class ULPinCodeConfirmActivity  extends ConfirmPinCodeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
