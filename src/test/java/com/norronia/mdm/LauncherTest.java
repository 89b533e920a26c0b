/*
 * Checks that a registered device's launch loads the Uri_Login page in CoviMobileApp's WebView,
 * and that the SplashActivity it starts finishes on its own within two seconds of looper time.
 */
package com.norronia.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() throws Exception {
        MdmTestSupport.standIn(false);
        MdmTestSupport.device(MdmTestSupport.REGISTERED_DEVICE);
    }

    @After
    public void tearDown() throws Exception {
        MdmTestSupport.stopStandIn();
    }

    @Test
    public void registeredDeviceOpensTheLoginPage() {
        CoviMobileApp app = MdmTestSupport.launch(null).get();
        assertEquals(app.getString(R.string.Uri_Login), shadowOf(app.webView).getLastLoadedUrl());
        SplashActivity splash = MdmTestSupport.next(app, SplashActivity.class);
        // Moves the main looper clock on by 2000 ms so that the splash's delayed work runs.
        MdmTestSupport.idleFor(2000);
        assertTrue(splash.isFinishing());
    }
}
