/*
 * Shows the shared PIN screen without adding any key listeners or behaviour.
 */
package com.galrodex.lock.pincode;

import android.os.Bundle;

public class PlainPinCodeActivity extends BasePinCodeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
