/*
 * Holds the setup that every test and AppStart go through. It keeps one MDM test server in a
 * static field and resets the app's static state for each device. Its launch answers the
 * phone-state permission request, and looper helpers cover posted and background work. It also
 * makes reflective calls into the WebView's HybridApp bridge and runs a small HTTP server that
 * returns one fixed encrypted answer. Callers use standIn, then device, then launch, and
 * stopStandIn in teardown.
 */
package com.norronia.mdm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import mdmserver.MdmServer;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Joins the app to the MDM stand-in and a device as the tests and the start need them. */
final class MdmTestSupport {
    /**
     * IMEIs whose registered, candidate and disabled states DeviceCheckTest relies on the server
     * to know.
     */
    static final String REGISTERED_DEVICE = "357000000000001";
    static final String CANDIDATE_DEVICE = "357000000000002";
    static final String DISABLED_DEVICE = "357000000000003";
    static final String USER = "kim.minsu";
    static final String PASSWORD = "Passw0rd!";

    /**
     * Only one server runs at a time; because it is static, a server left running by one test
     * class is stopped when the next one starts its own.
     */
    private static MdmServer server;

    /** The stand-in, started once for the JVM on the Uri_PORT port; approval by hand when asked. */
    static synchronized MdmServer standIn(boolean approveByHand) throws IOException {
        // A running server is stopped first, since the new one binds the same DEFAULT_PORT.
        if (server != null) {
            server.stop();
        }
        // Serves from stubs/mdm and writes uploads to target/test-uploads, both relative to the
        // working directory.
        server = MdmServer.start(MdmServer.DEFAULT_PORT, new File("stubs/mdm"), new File("target/test-uploads"), approveByHand);
        return server;
    }

    /** Stops the stand-in, and the auto logout timer that a started CoviMobileApp left running. */
    static synchronized void stopStandIn() throws IOException {
        // The auto-close timer is reset even when no server was running.
        CoviMobileApp.resetAutoClose();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Gives the device its IMEI, and resets what the app and FileProvider keep in static fields
     * between runs (each test has its own external storage folder, a device only one).
     */
    static void device(String imei) throws ReflectiveOperationException {
        // FileProvider keeps its path roots in the static sCache. Each test has a new external
        // storage folder, so a cached root would still point at the old one; the map is cleared by
        // reflection.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Context context = RuntimeEnvironment.getApplication();
        // The shadow's getDeviceId now answers with this IMEI.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        // These statics outlive a single test in the JVM, so they are reset so that each launch
        // starts without an earlier test's state.
        MdmHelper.app = null;
        MdmHelper.lastRunDate = null;
        MdmHelper.retryCount = 0;
        MdmHelper.tagStack.clear();
        BaseActivity.skipLockCheck = false;
    }

    /** Starts CoviMobileApp from its launcher intent and answers the phone-state prompt with "allow". */
    static ActivityController<CoviMobileApp> launch(Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent is used, so the launch resolves as a tap on the icon
        // would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup runs create, start, postCreate, resume and visible, in that order.
        ActivityController<CoviMobileApp> controller = Robolectric.buildActivity(CoviMobileApp.class, intent).setup();
        // When the app asked for a permission, the grant is applied to the application shadow and
        // the result delivered with request code 1004, as the app would receive it.
        if (shadowOf(controller.get()).getLastRequestedPermission() != null) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            controller.get().onRequestPermissionsResult(1004, new String[] { Manifest.permission.READ_PHONE_STATE },
                    new int[] { PackageManager.PERMISSION_GRANTED });
        }
        // Runs what the permission answer posted before the controller is returned.
        idle();
        return controller;
    }

    /** Lets the main looper run what is due, as time passes on a device. */
    static void idle() {
        // Runs only tasks already due at the current looper time; delayed ones need idleFor.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper run, as time passes, until done holds, as when a background task has answered. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Checks up to 400 times, 50 ms apart, about 20 seconds of real time, because background
        // threads run for real while the looper runs only when idled.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("the app did not get there");
        }
    }

    /**
     * Moves the looper clock forward by millis and runs what becomes due, without sleeping.
     */
    static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The activity the app started last, built and shown as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Intents started before the wanted class are taken off the queue and lost, so later
        // checks no longer see them.
        while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError(type.getSimpleName() + " was not started");
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Calls the "HybridApp" object that CoviMobileApp registered on its WebView, as the page does. */
    static Object bridge(CoviMobileApp app, String method, Object... args) throws Exception {
        // Matches by name and argument count only, so the first match from getMethods wins, and
        // the arguments must already have the parameter types, for example strings for FlDn.
        Object bridge = shadowOf(app.webView).getJavascriptInterface("HybridApp");
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // setAccessible lets invoke reach a public method even when the bridge's class
                // itself is not public.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    /**
     * A server on 127.0.0.1 that gives every call the same (encrypted) answer, as a faulty MDM server might;
     * when held is given, each answer waits (5 s at most) until it is counted down, as a slow server's does.
     */
    static HttpServer serverAnswering(int port, String answer, java.util.concurrent.CountDownLatch held) throws IOException {
        // Port 0 asks for any free port; getAddress().getPort() gives the one chosen.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                if (held != null) {
                    // The result of await is ignored, so a latch never counted down only delays
                    // each answer by 5 seconds before it is sent anyway.
                    held.await(5, java.util.concurrent.TimeUnit.SECONDS);
                }
                // A new key for every answer, sent in the JSON next to the Data it seals.
                String key = PayloadCrypto.generateKey();
                byte[] body = new JSONObject().put("Data", PayloadCrypto.encrypt(answer, key)).put("key", key).toString()
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // Any failure while building the answer becomes a 500; the -1 tells HttpServer
                // that no body follows.
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private MdmTestSupport() {
    }
}
