package com.norronia.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The web bridge, the bottom bar, the back key and the auto logout timer. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    private static final String BOARD = "http://127.0.0.1:28943/WebSite/Board/List.aspx";
    private MdmServer server;
    private CoviMobileApp app;

    @Before
    public void setUp() throws Exception {
        server = MdmTestSupport.standIn(false);
        MdmTestSupport.device(MdmTestSupport.REGISTERED_DEVICE);
    }

    @After
    public void tearDown() throws Exception {
        MdmTestSupport.stopStandIn();
    }

    /**
     * A shadow WebView does not navigate, and loadUrl only records the URL, so the history entry
     * and the onPageFinished call stand in for what a real page load would give the activity.
     */
    private void open(String url) {
        app.webView.loadUrl(url);
        shadowOf(app.webView).pushEntryToHistory(url);
        shadowOf(app.webView).getWebViewClient().onPageFinished(app.webView, url);
    }

    @Test
    public void bottomBarLoadsItsPagesAndOpensSettingsAndHistory() {
        app = MdmTestSupport.launch(null).get();
        app.findViewById(R.id.ivBtmHome).performClick();
        assertEquals(app.getString(R.string.Uri_MobileMain), shadowOf(app.webView).getLastLoadedUrl());
        app.findViewById(R.id.ivBtmRefresh).performClick();
        assertEquals(app.getString(R.string.Uri_MobileLink), shadowOf(app.webView).getLastLoadedUrl());
        app.findViewById(R.id.ivBtmOrganization).performClick();
        assertEquals(app.getString(R.string.Uri_MobileOrganization), shadowOf(app.webView).getLastLoadedUrl());
        // Clears intents started during launch, so the next reads return what the settings and
        // history buttons start; settings is started for a result, history is not.
        shadowOf(app).clearNextStartedActivities();
        app.findViewById(R.id.ivBtmSetting).performClick();
        assertEquals(Setting.class.getName(), shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName());
        app.findViewById(R.id.ivBtmHistory).performClick();
        assertEquals(MsgHistory.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backKeyGoesBackOffTheMainPageAndWarnsBeforeQuittingOnIt() {
        app = MdmTestSupport.launch(null).get();
        open(app.getString(R.string.Uri_MobileMain));
        open(BOARD);
        open(BOARD + "?page=2");
        open(BOARD + "?page=3");
        // From page 3 the first press calls goBack, the second only shows msg_back_main, and the
        // third loads the main page and counts as the second goBack.
        app.onBackPressed();
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
        app.onBackPressed();
        assertEquals(app.getString(R.string.msg_back_main), ShadowToast.getTextOfLatestToast());
        app.onBackPressed();
        assertEquals(app.getString(R.string.Uri_MobileMain), shadowOf(app.webView).getLastLoadedUrl());
        assertEquals(2, shadowOf(app.webView).getGoBackInvocations());

        // lastRunDate is static, so values from earlier presses carry over; it is cleared so that
        // this press on the main page is expected to warn with msg_back_finish without finishing.
        MdmHelper.lastRunDate = null;
        open(app.getString(R.string.Uri_MobileMain));
        app.onBackPressed();
        assertEquals(app.getString(R.string.msg_back_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(app.isFinishing());
    }

    @Test
    public void bridgeRefusesAnotherUserAndOpensThePcViewWithItsToken() throws Exception {
        app = MdmTestSupport.launch(null).get();
        // The upper-case ID passes, so the check ignores case; the refusal starts an activity with
        // msg_userIDdiff_desc in its Msg extra.
        assertTrue((Boolean) MdmTestSupport.bridge(app, "GetUidBindChk", "KIM.MINSU"));
        assertFalse((Boolean) MdmTestSupport.bridge(app, "GetUidBindChk", "lee.jiwoo"));
        Intent refused = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getString(R.string.msg_userIDdiff_desc), refused.getStringExtra("Msg"));

        // The page's own query is kept and mobilepcview is added after it; with no query, the
        // token starts one with a question mark.
        MdmTestSupport.bridge(app, "PCViewOpen", BOARD + "?page=2");
        Uri pcView = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("2", pcView.getQueryParameter("page"));
        assertTrue(MdmHelper.decryptString(pcView.getQueryParameter("mobilepcview")).startsWith("CoviHybrid_PCViewToken|"));
        MdmTestSupport.bridge(app, "PCViewOpen", BOARD);
        assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().startsWith(BOARD + "?mobilepcview="));

        MdmTestSupport.bridge(app, "SetLoginIDLanguage", "kim.minsu", "ko");
        assertEquals("ko", MdmTestSupport.bridge(app, "GetAppLang"));
        assertEquals("kim.minsu", app.defaultPrefs.getString("MailAttachedID", ""));
        assertTrue(((String) MdmTestSupport.bridge(app, "GetAndroidHash")).length() > 0);
    }

    @Test
    public void autoLogoutWarnsBeforeTheLimitAndATouchStartsTheCountAgain() throws Exception {
        server.setPolicy("LogOutAuto", "true");
        server.setPolicy("LogOutAutoTimeLimit", "12");
        app = MdmTestSupport.launch(null).get();
        open(app.getString(R.string.Uri_MobileMain));
        TextView status = app.findViewById(R.id.text01);
        // With a limit of 12 the toast names 10 while text01 reads 2, so text01 counts elapsed
        // seconds and the warning comes when 10 of 12 remain.
        String warning = String.format(app.getString(R.string.msg_autoclose_noti), 10, app.getString(R.string.app_name));
        // Waits in real time, idling between sleeps, and gives up after 6 seconds so a missing
        // toast fails the assert instead of hanging.
        for (long end = System.currentTimeMillis() + 6000;
                !warning.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            MdmTestSupport.idle();
        }
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        assertEquals("2", status.getText().toString());

        long now = SystemClock.uptimeMillis();
        // A touch on the WebView starts the count again, so 1.1 seconds later text01 reads 1.
        app.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(1100);
        MdmTestSupport.idle();
        assertEquals("1", status.getText().toString());

        // A canceled result for request 80 restarts the count as well; 2.5 seconds later it reads
        // 2, one step a second, as with a single running timer.
        app.onActivityResult(80, Activity.RESULT_CANCELED, null);
        Thread.sleep(2500);
        MdmTestSupport.idle();
        assertEquals("back from the camera, one timer counts", "2", status.getText().toString());
    }

    @Test
    public void linkToAnotherSiteOpensInTheBrowserWithoutTheLoginToken() {
        app = MdmTestSupport.launch(null).get();
        shadowOf(app).clearNextStartedActivities();
        String loaded = shadowOf(app.webView).getLastLoadedUrl();
        // true means the WebView does not load the link itself, so the last loaded URL stays the
        // same; the browser intent carries the bare URL with nothing appended.
        assertTrue(shadowOf(app.webView).getWebViewClient().shouldOverrideUrlLoading(app.webView, "https://other.example/news"));
        assertEquals(loaded, shadowOf(app.webView).getLastLoadedUrl());
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/news", browser.getDataString());
    }
}
