package com.norronia.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CountDownLatch;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An unknown device registers with ID, password and OTP, and CoviMobileApp posts REG. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String NEW_DEVICE = "359999999999999";
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        server = MdmTestSupport.standIn(false);
        MdmTestSupport.device(NEW_DEVICE);
    }

    @After
    public void tearDown() throws Exception {
        MdmTestSupport.stopStandIn();
    }

    @Test
    public void unknownDeviceRegistersWithPasswordAndOtp() throws Exception {
        CoviMobileApp app = MdmTestSupport.launch(null).get();
        // The registration screen is started for a result, and its intent is kept so the result
        // can later be returned to the app under the same request.
        Intent regIntent = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(CoviMobileAppReg.class.getName(), regIntent.getComponent().getClassName());
        CoviMobileAppReg reg = org.robolectric.Robolectric.buildActivity(CoviMobileAppReg.class, regIntent).setup().get();
        // The register button gets its listener only after the screen's startup work, so the test
        // waits for it before clicking.
        MdmTestSupport.await(() -> reg.findViewById(R.id.imgbtnreg).hasOnClickListeners());

        reg.findViewById(R.id.imgbtnreg).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        // Confirming with an empty ID is refused locally with a toast, before any request is sent.
        input.findViewById(R.id.imgbtnreg_ok).performClick();
        assertEquals(reg.getString(R.string.msg_userID_no), ShadowToast.getTextOfLatestToast());

        ((EditText) input.findViewById(R.id.et_userid)).setText(MdmTestSupport.USER);
        ((EditText) input.findViewById(R.id.et_pwd)).setText("wrong");
        input.findViewById(R.id.imgbtnreg_ok).performClick();
        // The wrong-password text comes from the server's answer and arrives asynchronously, hence
        // the wait.
        MdmTestSupport.await(() -> "The ID or password is wrong.".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) input.findViewById(R.id.et_pwd)).setText(MdmTestSupport.PASSWORD);
        input.findViewById(R.id.imgbtnreg_ok).performClick();
        // A good password closes the input dialog and opens a separate OTP dialog.
        MdmTestSupport.await(() -> ShadowDialog.getLatestDialog() != input);
        Dialog otp = ShadowDialog.getLatestDialog();
        assertTrue(otp != input && !input.isShowing());
        ((EditText) otp.findViewById(R.id.dt_otp)).setText("abcdef");
        otp.findViewById(R.id.btnotp_ok).performClick();
        MdmTestSupport.await(() -> "The OTP does not match.".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) otp.findViewById(R.id.dt_otp)).setText(server.otpFor(MdmTestSupport.USER));
        otp.findViewById(R.id.btnotp_ok).performClick();
        MdmTestSupport.await(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        Intent result = shadowOf(reg).getResultIntent();
        assertEquals(MdmTestSupport.USER, result.getStringExtra("USER_ID"));

        shadowOf(app).receiveResult(regIntent, Activity.RESULT_OK, result);
        AlertDialog outcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_device_reg_complete), shadowOf(outcome).getMessage());
        assertEquals("Auto", server.deviceStatus(NEW_DEVICE));
    }

    @Test
    public void refusedPlatformIsToldSoAndReturnsDenied() throws Exception {
        MdmTestSupport.stopStandIn();
        CountDownLatch held = new CountDownLatch(1);
        HttpServer refusing = MdmTestSupport.serverAnswering(MdmServer.DEFAULT_PORT, "{\"Result\":\"OK\",\"Response\":\"0\"}", held);
        try {
            CoviMobileAppReg reg = org.robolectric.Robolectric.buildActivity(CoviMobileAppReg.class, new Intent()).setup().get();
            assertNull("the screen does not wait for the server", ShadowAlertDialog.getLatestAlertDialog());
            // Releasing the answer lets the refusal arrive; confirming the dialog finishes the
            // screen with "Plf" set to "Denied".
            held.countDown();
            MdmTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(reg.getString(R.string.msg_notsupported_platform), shadowOf(denied).getMessage());
            denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            MdmTestSupport.idle();
            assertEquals("Denied", shadowOf(reg).getResultIntent().getStringExtra("Plf"));
            assertTrue(reg.isFinishing());
        } finally {
            // Stopping the server in finally frees the port for the next test even when an
            // assertion fails.
            refusing.stop(0);
        }
    }

    @Test
    public void approvalByHandLeavesTheDeviceCandidated() throws Exception {
        server = MdmTestSupport.standIn(true);
        CoviMobileApp app = MdmTestSupport.launch(null).get();
        Intent regIntent = shadowOf(app).getNextStartedActivityForResult().intent;
        // a password with a quote and a backslash, which the request must carry as they are
        Intent result = new Intent().putExtra("DeviceID", NEW_DEVICE).putExtra("USER_ID", "choi.yuna")
                .putExtra("USER_PWD", "Open\"Sesame\\7").putExtra("Note", "");

        shadowOf(app).receiveResult(regIntent, Activity.RESULT_OK, result);
        assertEquals(app.getString(R.string.msg_device_cand_complete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("Candidated", server.deviceStatus(NEW_DEVICE));
    }
}
