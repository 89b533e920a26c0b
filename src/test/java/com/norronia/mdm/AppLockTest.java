/*
 * Robolectric tests of the app lock: PIN and pattern setup, unlock on start, the settings screens
 * that switch locks, state restore and the encoding helpers. Each test starts from a registered
 * device and writes lock flags straight into the default preferences before it builds the activity
 * under test. The helpers drive the UI as a user would. type clicks keypad keys and draws a frame
 * around each click. draw sends a DOWN, then MOVEs, then an UP through cell centres of the pattern
 * view. Prompts are read back from the message view and compared with string resources or with
 * literal texts.
 */
package com.norronia.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galrodex.lock.pattern.PatternUtils;
import com.galrodex.lock.pattern.PatternView;
import com.galrodex.lock.pincode.PinCodeHelper;
import com.galrodex.lock.pincode.PinRoundView;
import com.galrodex.lock.pincode.PlainPinCodeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Setting, changing and enforcing a PIN or a pattern. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * Indexed by digit, so KEYS['7' - '0'] is key_num7.
     */
    private static final int[] KEYS = { R.id.key_num0, R.id.key_num1, R.id.key_num2, R.id.key_num3, R.id.key_num4,
            R.id.key_num5, R.id.key_num6, R.id.key_num7, R.id.key_num8, R.id.key_num9 };
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        MdmTestSupport.device(MdmTestSupport.REGISTERED_DEVICE);
        // Default preferences of the test application, where flags such as config_ul_pattern and
        // config_ul_pincode are written before each screen is built.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Draws the window once, as the display does after each change (the keypad and dots act when drawn). */
    private static void frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the window must already be laid out. A zero
        // width or height makes createBitmap throw IllegalArgumentException.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void type(Activity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            frame(activity);
            // '<' presses the back key, and any other character must be a digit, or KEYS is
            // indexed out of range. For example, "129<3" types 1, 2 and 9, removes the 9, then
            // types 3.
            View key = digit == '<' ? activity.findViewById(R.id.key_back) : activity.findViewById(KEYS[digit - '0']);
            key.performClick();
            frame(activity);
            MdmTestSupport.idle();
        }
    }

    private static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.pl_message_text)).getText().toString();
    }

    /** Drags a finger over the given cells (row * 3 + column) of the pattern grid. */
    private static void draw(Activity activity, int... cells) {
        PatternView view = activity.findViewById(R.id.pl_pattern);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Cell centres sit at 1/6, 3/6 and 5/6 of the view. Cell 5 is row 1, column 2, so x =
            // width * 5/6 and y = height * 3/6.
            float x = view.getWidth() * (cells[i] % 3 * 2 + 1) / 6f;
            float y = view.getHeight() * (cells[i] / 3 * 2 + 1) / 6f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Each event carries one point and no history, so only the listed centres reach the
            // view. Cells lying in between are skipped, and draw(activity, 0, 4, 8) gives exactly
            // those three cells.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
            if (i == cells.length - 1) {
                // UP repeats the last point, which is already selected, so it only ends the
                // gesture and triggers the report.
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        MdmTestSupport.idle();
    }

    private static List<PatternView.Cell> cells(int... cells) {
        List<PatternView.Cell> pattern = new ArrayList<>();
        for (int cell : cells) {
            // Uses the same row * 3 + column numbering as draw, so cells(2, 4, 6) equals the
            // pattern that draw(activity, 2, 4, 6) produces.
            pattern.add(PatternView.Cell.of(cell / 3, cell % 3));
        }
        return pattern;
    }

    @Test
    public void switchingPinLockOnClearsThePatternAndOpensPinSetup() {
        // Starts with pattern lock on and a pattern stored. The PIN row must be disabled while the
        // PIN flag is off.
        prefs.edit().putBoolean("config_ul_pattern", true).commit();
        PatternStore.save(cells(0, 1, 2), RuntimeEnvironment.getApplication());
        BaseActivity.skipLockCheck = true;
        ConfigUnlockPinCodeActivity config = Robolectric.buildActivity(ConfigUnlockPinCodeActivity.class).setup().get();
        assertFalse(config.findViewById(R.id.ly_pincode).isEnabled());

        // Turning PIN lock on must flip both flags, wipe the stored pattern, enable the PIN row
        // and open PIN setup marked as coming from settings.
        config.findViewById(R.id.config_ul_pincode).performClick();
        assertTrue(prefs.getBoolean("config_ul_pincode", false));
        assertFalse(prefs.getBoolean("config_ul_pattern", true));
        assertFalse(PatternStore.isSet(config));
        assertTrue(config.findViewById(R.id.ly_pincode).isEnabled());
        Intent setup = shadowOf(config).getNextStartedActivity();
        assertEquals(ULPinCodeSetActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals("Setting", setup.getStringExtra("From"));

        // While PIN lock is on but no PIN is stored, back is refused with a toast and the screen
        // stays open.
        config.onBackPressed();
        assertEquals("비밀번호를 설정 해주세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(config.isFinishing());

        // With a PIN stored, clicking the switch again turns PIN lock off and deletes the PIN.
        PinCodeStore.save(new ArrayList<>(Arrays.asList(1, 2, 3, 4)), config);
        config.findViewById(R.id.config_ul_pincode).performClick();
        assertFalse(PinCodeStore.isSet(config));
    }

    @Test
    public void lockFlagWithoutAPatternOpensItsSetupScreenOnlyOnce() {
        // The pattern flag is on but nothing is stored. Creating the config screen must not start
        // another activity.
        prefs.edit().putBoolean("config_ul_pattern", true).commit();
        ConfigUnlockPatternActivity config = Robolectric.buildActivity(ConfigUnlockPatternActivity.class).setup().get();
        assertNull("the setup screen does not open itself again", shadowOf(config).getNextStartedActivity());
    }

    @Test
    public void pinViewTakesAsManyDigitsAsItsLength() {
        PinRoundView dots = new PinRoundView(RuntimeEnvironment.getApplication());
        List<List<Integer>> entered = new ArrayList<>();
        dots.setPinCodeListener(code -> entered.add(new ArrayList<>(code)));
        // Gives the view a size before drawing. Each digit is followed by a draw because the round
        // view acts on input when drawn.
        dots.layout(0, 0, 200, 40);
        dots.setLength(6);
        for (int digit = 1; digit <= 7; digit++) {
            dots.updateInput(digit);
            dots.draw(new Canvas(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888)));
        }
        // Only the first report is checked: it holds exactly 1 to 6, so the seventh digit never
        // joins it.
        assertEquals(List.of(1, 2, 3, 4, 5, 6), entered.get(0));
    }

    @Test
    public void configUnlockListsBothLocksAndRefusesBackUntilOneIsOn() {
        prefs.edit().putBoolean("config_ul_pattern", true).commit();
        BaseActivity.skipLockCheck = true;
        ConfigUnlockActivity config = Robolectric.buildActivity(ConfigUnlockActivity.class).setup().get();
        assertEquals("사용 안함", ((TextView) config.findViewById(R.id.config_pincode_summary)).getText().toString());
        // Pattern is on and PIN is off, so the summaries show the on and off labels. Tapping the
        // pattern row opens its own config screen.
        assertEquals("사용", ((TextView) config.findViewById(R.id.config_pattern_summary)).getText().toString());
        config.findViewById(R.id.ly_pattern).performClick();
        assertEquals(ConfigUnlockPatternActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());

        // With both locks off, back is refused with a toast and the screen stays open.
        prefs.edit().putBoolean("config_ul_pattern", false).commit();
        config.onBackPressed();
        assertEquals("앱 잠금을 설정하세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(config.isFinishing());
    }

    @Test
    public void pinIsAskedTwiceAndStoredWhenBothMatch() {
        ULPinCodeSetActivity set = Robolectric.buildActivity(ULPinCodeSetActivity.class).setup().get();
        assertEquals(set.getString(R.string.pl_input_pin), message(set));
        // After the deletion only three digits are in, so the first round completes with the next
        // "4".
        type(set, "129<3");
        type(set, "4");
        assertEquals(set.getString(R.string.pl_confirm_input), message(set));
        // A different second PIN gives the wrong-input prompt. The right one then finishes with
        // RESULT_OK and is stored.
        type(set, "1235");
        assertEquals(set.getString(R.string.pl_wrong_input), message(set));
        type(set, "1234");
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertTrue(PinCodeStore.matches(new ArrayList<>(Arrays.asList(1, 2, 3, 4)), set));
    }

    @Test
    public void patternIsAskedTwiceAndStoredWhenBothMatch() {
        ULPatternSetActivity set = Robolectric.buildActivity(ULPatternSetActivity.class).setup().get();
        assertEquals(set.getString(R.string.pl_draw_pattern), message(set));
        draw(set, 0, 1, 2, 5);
        assertEquals(set.getString(R.string.pl_redraw_pattern_to_confirm), message(set));
        // Only the last cell differs from the first drawing, so the attempt is refused. Drawing
        // the first pattern again, from the wrong state, still finishes the setup.
        draw(set, 0, 1, 2, 4);
        assertEquals(set.getString(R.string.pl_wrong_pattern), message(set));
        draw(set, 0, 1, 2, 5);
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertTrue(PatternStore.matches(cells(0, 1, 2, 5), set));
    }

    @Test
    public void pinLockOnStartRefusesAWrongPinAndAcceptsTheRightOne() {
        prefs.edit().putBoolean("config_ul_pincode", true).commit();
        CoviMobileApp app = Robolectric.buildActivity(CoviMobileApp.class).create().get();
        // With PIN lock on but no PIN stored, launch sends the user to PIN config rather than the
        // unlock screen.
        assertEquals(ConfigUnlockPinCodeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        PinCodeStore.save(new ArrayList<>(Arrays.asList(4, 3, 2, 1)), app);
        app = Robolectric.buildActivity(CoviMobileApp.class).create().get();
        // Once 4321 is stored, launch opens the unlock screen. 1234 is refused there and the
        // screen stays open.
        UnlockPinCodeActivity unlock = MdmTestSupport.next(app, UnlockPinCodeActivity.class);
        type(unlock, "1234");
        assertEquals(unlock.getString(R.string.pl_wrong_pincode_confirm), message(unlock));
        assertFalse(unlock.isFinishing());
        MdmTestSupport.idleFor(1000);
        type(unlock, "4321");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
    }

    @Test
    public void patternLockOnStartCountsWrongPatternsAcrossARestart() {
        // Pattern lock is on with the pattern hidden, and the stored pattern is 2, 4, 6.
        prefs.edit().putBoolean("config_ul_pattern", true).putBoolean("pref_key_pattern_visible", false).commit();
        PatternStore.save(cells(2, 4, 6), RuntimeEnvironment.getApplication());
        CoviMobileApp app = Robolectric.buildActivity(CoviMobileApp.class).create().get();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(UnlockPatternActivity.class.getName(), lock.getComponent().getClassName());

        ActivityController<UnlockPatternActivity> controller = Robolectric.buildActivity(UnlockPatternActivity.class, lock).setup();
        assertEquals(View.GONE, controller.get().findViewById(R.id.pl_button_container).getVisibility());
        // 0, 4, 8 shares only the centre cell with the stored pattern, so it is refused with the
        // wrong-pattern prompt.
        draw(controller.get(), 0, 4, 8);
        assertEquals(controller.get().getString(R.string.pl_wrong_pattern_confirm), message(controller.get()));
        Bundle saved = new Bundle();
        // The saved bundle holds one failed attempt under num_failed_attempts. The screen rebuilt
        // from it then accepts the right pattern.
        controller.saveInstanceState(saved).pause().stop().destroy();
        assertEquals(1, saved.getInt("num_failed_attempts"));

        UnlockPatternActivity restarted = Robolectric.buildActivity(UnlockPatternActivity.class, lock).setup(saved).get();
        draw(restarted, 2, 4, 6);
        assertTrue(restarted.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(restarted).getResultCode());
    }

    @Test
    public void confirmScreensCheckTheStoredSecretsAndShowTheLockHint() {
        PatternStore.save(cells(0, 3, 6), RuntimeEnvironment.getApplication());
        ULPatternConfirmActivity pattern = Robolectric.buildActivity(ULPatternConfirmActivity.class).setup().get();
        // The prefix 0, 3 of the stored 0, 3, 6 is refused, because only the whole list matches.
        draw(pattern, 0, 3);
        assertEquals(pattern.getString(R.string.pl_wrong_pattern_confirm), message(pattern));
        draw(pattern, 0, 3, 6);
        assertEquals(Activity.RESULT_OK, shadowOf(pattern).getResultCode());

        ULPinCodeConfirmActivity pin = Robolectric.buildActivity(ULPinCodeConfirmActivity.class).setup().get();
        // The PIN confirm screen shows the unlock prompt, and the plain PIN screen uses the round
        // dot view as its input.
        assertEquals(pin.getString(R.string.pl_input_pin_to_unlock), message(pin));
        PlainPinCodeActivity plain = Robolectric.buildActivity(PlainPinCodeActivity.class).setup().get();
        assertTrue(plain.findViewById(R.id.key_input) instanceof com.galrodex.lock.pincode.PinRoundView);

        // With fingerprint on, both unlock screens are checked against literal prompt texts rather
        // than string resources.
        prefs.edit().putBoolean("config_ul_fingerprint", true).commit();
        UnlockPinCodeActivity unlock = Robolectric.buildActivity(UnlockPinCodeActivity.class).setup().get();
        assertEquals("잠금해제 비밀번호를 입력해주세요.", message(unlock));
        UnlockPatternActivity unlockPattern = Robolectric.buildActivity(UnlockPatternActivity.class).setup().get();
        assertEquals("잠금해제 패턴을 입력해주세요.", message(unlockPattern));
    }

    @Test
    public void measurementGuardRefusesAMissingService() {
        // The guard must accept an instance and throw NullPointerException for null.
        new com.galrodex.lock.measurement.MeasurementGuard(new com.google.android.gms.measurement.internal.k0());
        try {
            new com.galrodex.lock.measurement.MeasurementGuard(null);
            // Reached only if the constructor returned. As an AssertionError it is not caught
            // below, so the test fails.
            throw new AssertionError("accepted a missing service");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void pinAndPatternEncodingsRoundTrip() {
        ArrayList<Integer> pin = new ArrayList<>(Arrays.asList(0, 9, 5, 1));
        // A PIN containing 0 and 9 must decode to the same list and hash to the same string after
        // encoding.
        assertEquals(pin, PinCodeHelper.parsePin(PinCodeHelper.encodePin(pin)));
        assertEquals(PinCodeHelper.hashPinToString(pin), PinCodeHelper.hashPinToString(PinCodeHelper.parsePin(PinCodeHelper.encodePin(pin))));
        List<PatternView.Cell> pattern = cells(8, 4, 0, 1);
        // Patterns must round-trip in order, also through the size-4 encoding. Changing only the
        // last cell must change the hash.
        assertEquals(pattern, PatternUtils.decodePattern(PatternUtils.encodePattern(pattern)));
        assertEquals(cells(3, 7), PatternUtils.decodePatternWithSize(PatternUtils.encodePatternWithSize(cells(3, 7), 4), 4));
        assertFalse(PatternUtils.hashPattern(pattern).equals(PatternUtils.hashPattern(cells(8, 4, 0, 2))));
    }

    @Test
    public void setScreensRestoreTheirStageFromSavedState() {
        ActivityController<ULPinCodeSetActivity> pin = Robolectric.buildActivity(ULPinCodeSetActivity.class).setup();
        // After four digits the PIN screen is in its confirm round. The bundle keeps that stage,
        // so the rebuilt screen asks for confirmation and accepts the same digits.
        type(pin.get(), "2468");
        Bundle saved = new Bundle();
        pin.saveInstanceState(saved);
        ULPinCodeSetActivity restoredPin = Robolectric.buildActivity(ULPinCodeSetActivity.class).setup(saved).get();
        assertEquals(restoredPin.getString(R.string.pl_confirm_input), message(restoredPin));
        type(restoredPin, "2468");
        assertTrue(restoredPin.isFinishing());

        ActivityController<ULPatternSetActivity> pattern = Robolectric.buildActivity(ULPatternSetActivity.class).setup();
        // After the first drawing the pattern screen is in Confirm. The bundle keeps that stage
        // and the pattern, so the restored screen finishes when 6, 7, 8 is drawn again.
        draw(pattern.get(), 6, 7, 8);
        saved = new Bundle();
        pattern.saveInstanceState(saved);
        ULPatternSetActivity restoredPattern = Robolectric.buildActivity(ULPatternSetActivity.class).setup(saved).get();
        assertEquals(restoredPattern.getString(R.string.pl_redraw_pattern_to_confirm), message(restoredPattern));
        draw(restoredPattern, 6, 7, 8);
        assertTrue(restoredPattern.isFinishing());
    }
}
