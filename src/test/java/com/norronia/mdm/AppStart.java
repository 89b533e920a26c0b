/*
 * Drives one full launch of CoviMobileApp for a person to look at, not to assert on. Unless
 * mdm.standin is off, it starts the MDM test server, gives the device an IMEI and launches through
 * MdmTestSupport.launch, then follows each activity that the top one starts. Once the looper is
 * idle, it walks the window's views and prints their texts, any dialog still showing and the
 * WebView URL. It then draws the decor view into a 480 by 800 PNG and stops the server.
 */
package com.norronia.mdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches CoviMobileApp from its launcher intent with the real BaseApplication and
 * the MDM stand-in, allows the phone-state prompt, follows the screens the app opens, then prints
 * what the screen shows and saves it as target/screen.png. Its name keeps it out of "mvn test";
 * the README says how to run it (-Dmdm.device=IMEI, -Dmdm.standin=off, -Dmdm.manual=true).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // With -Dmdm.standin=off no test server is started here at all; Boolean.getBoolean reads
        // mdm.manual as true only when the property is the text true, in any case.
        if (!"off".equals(System.getProperty("mdm.standin"))) {
            MdmTestSupport.standIn(Boolean.getBoolean("mdm.manual"));
        }
        // Falls back to the registered test IMEI when -Dmdm.device is not given.
        MdmTestSupport.device(System.getProperty("mdm.device", MdmTestSupport.REGISTERED_DEVICE));
        Activity top = MdmTestSupport.launch(null).get();
        // Drains the started-activity queue of the current top and builds each started screen in
        // turn; the condition reads from the new top after each swap, so a screen that starts
        // another is followed too.
        for (Intent next = shadowOf(top).getNextStartedActivity(); next != null; next = shadowOf(top).getNextStartedActivity()) {
            // Intents without a component and the splash screen are skipped, so the splash never
            // becomes the top that is printed.
            if (next.getComponent() != null && !next.getComponent().getClassName().endsWith("SplashActivity")) {
                System.out.println("Opened: " + next.getComponent().getShortClassName());
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        // Runs what the last built screen posted to the main looper before its views are read.
        MdmTestSupport.idle();

        System.out.println("Top activity: " + top.getClass().getSimpleName());
        View root = top.getWindow().getDecorView();
        printTexts(root);
        // The latest dialog is the newest one built in this run, so it is printed only if it is
        // still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        // The URL can only be read while the top is still CoviMobileApp and it created its
        // webView; any later screen on top prints none.
        if (top instanceof CoviMobileApp && ((CoviMobileApp) top).webView != null) {
            System.out.println("WebView URL: " + shadowOf(((CoviMobileApp) top).webView).getLastLoadedUrl());
        }

        // The decor view has no real window here, so it is measured and laid out at exactly 480 by
        // 800 to match the bitmap before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist there or
        // FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());
        MdmTestSupport.stopStandIn();
    }

    /**
     * Prints the visible view tree depth first, one line per view: a TextView with text, else a
     * WebView, else any view with a content description as a button. An invisible or gone view
     * ends the walk for its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("Web area");
        } else if (view.getContentDescription() != null) {
            System.out.println("Button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
