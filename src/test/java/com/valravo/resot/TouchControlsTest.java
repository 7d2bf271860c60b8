/*
 * Runs TouchControls inside a GameActivity and feeds it hand-built MotionEvents, then checks what
 * reaches Engine through its static calls: pad state, menu pointer, viewport aspect and rumble.
 * Positions are given in logical units, and touch() doubles them into pixels, so every view size
 * used here keeps two pixels per unit. Layout edits are checked in the activity's touch-layout-v1
 * preferences. Fresh controls built by show() read those preferences back, which proves that saved
 * positions survive a new view.
 */
package com.valravo.resot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.Engine;

/** TouchControls on a 1920x1080 screen: twice the 960x540 playfield, so pixels are logical x2. */
@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {
    private TouchControls controls;
    private SharedPreferences layout;

    @Before
    public void setUp() {
        // Engine is reached through static calls, so its scene and rumble are reset before each
        // test.
        Engine.setScene(0);
        Engine.setRumble(0);
        // The game's activity hosts the controls (its engine refused, as on this unofficial APK).
        GameActivity activity = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                        .putExtra("target", "demo")).setup().get();
        layout = activity.getSharedPreferences("touch-layout-v1", Context.MODE_PRIVATE);
        controls = new TouchControls(activity);
        // The controls replace the activity's content at 1920x1080 pixels, and idling lets layout
        // finish before any touch is sent.
        activity.setContentView(controls, new ViewGroup.LayoutParams(1920, 1080));
        ShadowLooper.idleMainLooper();
    }

    /** Sends an event whose pointers stand at the logical points given; the last one acts. */
    private void touch(int action, float... points) {
        // The index of the acting pointer, always the last one, is packed into the action. For two
        // pointers, ACTION_POINTER_DOWN carries index 1, so the second point is the one put down.
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i] * 2;
            coords[i].y = points[2 * i + 1] * 2;
        }
        long now = SystemClock.uptimeMillis();
        controls.onTouchEvent(MotionEvent.obtain(now, now,
                action | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), count,
                properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    private void assertPressed(float x, float y, int buttons) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Slot 6 of the pad state holds the pressed buttons as bits, and it is read while the
        // finger is still down.
        assertEquals(buttons, Engine.padState()[6]);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void longPressEye() {
        longPressEye(480);
    }

    /**
     * The eye sits at y 36 at the horizontal centre: 480 on a 960-unit screen and 600 on a
     * 1200-unit one.
     */
    private void longPressEye(float x) {
        touch(MotionEvent.ACTION_DOWN, x, 36);
        // Advancing the main looper by 600 ms while the finger is held turns the touch into a hold
        // before it is released.
        ShadowLooper.idleMainLooper(Duration.ofMillis(600).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, x, 36);
    }

    /** Shows fresh controls, which read the saved layout, at a size with two pixels a unit. */
    private void show(int width, int height) {
        GameActivity activity = (GameActivity) controls.getContext();
        controls = new TouchControls(activity);
        activity.setContentView(controls, new ViewGroup.LayoutParams(width, height));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theStickAButtonAndRumbleReachTheEngine() {
        // 1920x1080 gives a 16:9 viewport.
        assertEquals(16 / 9f, Engine.viewportAspect(), 0.001f);
        touch(MotionEvent.ACTION_DOWN, 124, 426);
        touch(MotionEvent.ACTION_MOVE, 159, 426);
        assertEquals(16384, Engine.padState()[0]);
        // The stick keeps its value while a second finger presses the button at (900, 316).
        touch(MotionEvent.ACTION_POINTER_DOWN, 159, 426, 900, 316);
        assertEquals(1, Engine.padState()[6]);
        assertEquals(16384, Engine.padState()[0]);

        // The rumble is set before start(), and idling afterwards lets it reach the default
        // vibrator.
        Engine.setRumble(200);
        controls.start();
        ShadowLooper.idleMainLooper();
        Vibrator vibrator = ((VibratorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void theEyeHidesTheControlsAndSavesIt() {
        tap(480, 36);
        assertFalse(layout.getBoolean("visible", true));
        // While the controls are hidden, the spot that presses button 1 elsewhere presses nothing.
        assertPressed(900, 316, 0);
        tap(480, 36);
        assertTrue(layout.getBoolean("visible", false));
    }

    @Test
    public void holdingTheEyeEditsTheLayoutAndSaveAndResetWork() {
        longPressEye();
        // In edit mode this drag moves the control at (900, 316), which is saved as index 0, to
        // (850, 300).
        drag(900, 316, 850, 300);
        // Editing sends the engine nothing.
        assertArrayEquals(new int[7], Engine.padState());
        // In edit mode, (630, 36) lies 150 units right of the eye and saves. (330, 36) lies 150
        // units left of it and resets to the defaults, which the next save writes back as 900 and
        // 316.
        tap(630, 36);
        assertEquals(850f, layout.getFloat("gold-x0", 0f), 0.01f);
        assertEquals(300f, layout.getFloat("gold-y0", 0f), 0.01f);

        longPressEye();
        tap(330, 36);
        tap(630, 36);
        assertEquals(900f, layout.getFloat("gold-x0", 0f), 0.01f);
        assertEquals(316f, layout.getFloat("gold-y0", 0f), 0.01f);
    }

    @Test
    public void movedControlsComeBackWhereTheyWereSavedOnAWideOrTallScreen() {
        // 1200x540 units: Jump (1140, 316) goes just right of 480 but left of centre, Dagger
        // (1152, 402) just left of 480; both keep following the right edge.
        show(2400, 1080);
        longPressEye(600);
        drag(1140, 316, 500, 316);
        drag(1152, 402, 470, 402);
        // On the 1200-unit screen the eye is at 600, so save moves to 750 and keeps its 150-unit
        // offset.
        tap(750, 36);
        show(2400, 1080);
        // Fresh controls at the same size must find both moved buttons at their new points; Jump
        // presses bit 1 and Dagger bit 8.
        assertPressed(500, 316, 1);
        assertPressed(470, 402, 1 << 3);

        // 960x720 units: Jump (260, 496) goes just below 270 and Dagger (230, 582) above it; both
        // keep following the bottom edge.
        show(1920, 1440);
        longPressEye();
        drag(260, 496, 260, 300);
        drag(230, 582, 230, 200);
        tap(630, 36);
        show(1920, 1440);
        assertPressed(260, 300, 1);
        assertPressed(230, 200, 1 << 3);
    }

    @Test
    public void outsideGameplayTouchesDriveTheMenuPointerAndBackAndConfirm() {
        // In scene 1, touches drive the menu pointer.
        Engine.setScene(1);
        touch(MotionEvent.ACTION_DOWN, 480, 270);
        // The centre point maps to (0.5, 0.5). The third value is 1 while the finger is down and 2
        // after release.
        assertArrayEquals(new float[]{0.5f, 0.5f, 1f}, Engine.pointer(), 0.001f);
        touch(MotionEvent.ACTION_UP, 480, 270);
        assertArrayEquals(new float[]{0.5f, 0.5f, 2f}, Engine.pointer(), 0.001f);

        // The bottom-left corner presses button 2 only briefly, and 100 ms of looper time releases
        // it. The bottom-right corner presses button 1.
        tap(56, 484);
        assertEquals(2, Engine.padState()[6]);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0, Engine.padState()[6]);
        tap(904, 484);
        assertEquals(1, Engine.padState()[6]);
    }
}
