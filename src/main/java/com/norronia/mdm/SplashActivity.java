/*
 * Shows the splash layout and finishes itself 1500 ms later, through a Handler on the current
 * thread's looper. It starts no other screen itself.
 */
package com.norronia.mdm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/** Shows the app's icon and name while the main screen starts, then closes by itself. */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1500);
    }
}
