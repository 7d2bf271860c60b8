/*
 * Draws an on-screen gamepad over the game and turns multi-touch input into stick axes, button
 * bits and trigger values that it hands to native code through nativeState. Touches are converted
 * from view pixels into logical units. hit decides what a new pointer landed on, owners records
 * what each pointer holds, and publish rebuilds the full native state from that map and the two
 * stick deltas after each change. A polling runnable, started by start and removed by stop, reads
 * the native scene and rumble level and drives the vibrator. Holding the toggle enters an edit
 * mode in which controls are dragged and then saved to preferences relative to the 960x540 base
 * layout.
 */
package com.valravo.resot;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Native touch controller. All control coordinates are expressed against the
 * game's 960x540 logical playfield; the View may be letterboxed.
 */
public final class TouchControls extends View implements InputManager.InputDeviceListener {
    /**
     * Values 0 to 14 are bit positions in the buttons mask passed to nativeState; each Control's
     * bit field selects one of them, or is -1 for none.
     */
    private static final int SOUTH = 0;
    private static final int EAST = 1;
    private static final int WEST = 2;
    private static final int NORTH = 3;
    private static final int BACK = 4;
    private static final int START = 6;
    private static final int RIGHT_STICK = 8;
    private static final int LEFT_SHOULDER = 9;
    private static final int RIGHT_SHOULDER = 10;
    private static final int DPAD_UP = 11;
    private static final int DPAD_DOWN = 12;
    private static final int DPAD_LEFT = 13;
    private static final int DPAD_RIGHT = 14;
    /**
     * Negative values are hit results for regions that are not entries of controls, stored in
     * owners next to non-negative control indices; NONE also serves as the default when owners has
     * no entry for a pointer.
     */
    private static final int NONE = -100;
    private static final int TOGGLE = -2;
    private static final int FPS = -3;
    private static final int SAVE = -4;
    private static final int RESET = -5;
    private static final int MOVE = -6;
    private static final int CAMERA = -7;
    private static final int MENU_BACK = -8;
    private static final int MENU_CONFIRM = -9;
    /**
     * Radii in logical units; a stick delta equal to its radius counts as full deflection in axis.
     */
    private static final float STICK_R = 70f;
    private static final float CAMERA_R = 80f;

    /**
     * One round control: bit is its buttons-mask position or -1, trigger is a trigger code or -1,
     * x and y are the live centre, and x0, y0, r0 are the defaults on the 960x540 base layout.
     */
    private static final class Control {
        final String name, glyph;
        final int bit, trigger;
        float x, y, r;
        final float x0, y0, r0;
        Control(String n, String g, int b, int t, float cx, float cy, float cr) {
            name = n; glyph = g; bit = b; trigger = t; x = x0 = cx; y = y0 = cy; r = r0 = cr;
        }
    }

    /**
     * The array index is each control's identity: hit returns it, owners stores it, held tests it
     * and preference keys end with it, so reordering entries hands saved positions to different
     * controls.
     */
    private final Control[] controls = {
        new Control("Jump", "jump", SOUTH, -1, 900f, 316f, 38f),
        new Control("Cancel", "cancel", EAST, -1, 910f, 482f, 29f),
        new Control("Sword", "sword", WEST, -1, 790f, 472f, 43f),
        new Control("Dagger", "dagger", NORTH, -1, 912f, 402f, 33f),
        new Control("Rewind", "rewind", -1, 4, 775f, 40f, 35f),
        new Control("Run / wall run / guard", "special", -1, 5, 830f, 375f, 36f),
        new Control("First person", "altview", LEFT_SHOULDER, -1, 852f, 36f, 23f),
        new Control("Overhead view", "look", RIGHT_SHOULDER, -1, 914f, 36f, 23f),
        new Control("Reset camera", "recenter", RIGHT_STICK, -1, 700f, 486f, 23f),
        new Control("Pause", "pause", START, -1, 414f, 36f, 23f),
        new Control("Back", "back", BACK, -1, 546f, 36f, 23f),
        new Control("Up", "up", DPAD_UP, -1, 262f, 420f, 18f),
        new Control("Down", "down", DPAD_DOWN, -1, 262f, 496f, 18f),
        new Control("Left", "left", DPAD_LEFT, -1, 224f, 458f, 18f),
        new Control("Right", "right", DPAD_RIGHT, -1, 300f, 458f, 18f),
    };
    /**
     * Shared by all drawing helpers; each helper sets the style and colour it needs before
     * drawing.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final SharedPreferences preferences;
    private final Vibrator vibrator;
    private final InputManager inputManager;
    /**
     * Pointer id mapped to what that pointer pressed, either a control index or a negative hit
     * code.
     */
    private final SparseIntArray owners = new SparseIntArray();
    private final AudioAttributes rumbleAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    private final TouchOverlayState overlay;
    /**
     * Logical size of the view in layout units; at least 960 by 540, with one side matching
     * exactly after onSizeChanged.
     */
    private float scale = 1f, logicalW = 960f, logicalH = 540f;
    /**
     * Last value from nativeScene; scene 0 is treated as gameplay, where rumble runs and toggling
     * stores the visibility preference.
     */
    private int scene = 2;
    private boolean active, editing;
    /**
     * Nonzero means a vibration was started and not yet cancelled.
     */
    private int lastAmplitude;
    private long lastVibration;
    /**
     * Pointer ids and the dragged control index, each -1 when unused.
     */
    private int movePointer = -1, cameraPointer = -1, dragPointer = -1, dragControl = -1;
    // Pointer whose touches are forwarded to the native menu outside gameplay.
    private int menuPointer = -1;
    private float menuDownX, menuDownY;
    private long toggleDown;
    /**
     * moveX/moveY and camX/camY are where the stick and camera drags began, the D fields are the
     * finger offsets from those points, and dragOffX/dragOffY keep the grab point inside a dragged
     * control.
     */
    private float moveX, moveY, moveDX, moveDY, camX, camY, camDX, camDY, dragOffX, dragOffY;
    /**
     * Button bits added to every published state for 100 ms after a Back or Confirm tap.
     */
    private int navigationPulse;

    private static native void nativeViewport(float aspect);
    private static native void nativeState(int moveX, int moveY, int camX, int camY,
                                           int left, int right, int buttons);
    private static native int nativeScene();
    private static native int nativeRumble();
    private static native void nativePointer(float x, float y, int kind);
    private static native void nativeToggleFps();
    private static native boolean nativeFpsVisible();

    /**
     * Reads saved positions in base 960x540 coordinates; onSizeChanged later shifts them for the
     * real logical size. With no stored choice, controls start shown only when no physical gamepad
     * is attached.
     */
    public TouchControls(Context context) {
        super(context);
        preferences = context.getSharedPreferences("touch-layout-v1", Context.MODE_PRIVATE);
        // VibratorManager supplies the default vibrator from API 31 on; older releases use the
        // vibrator service directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = manager == null ? null : manager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        // Keys join a group prefix, the axis letter and the index; for example Rewind at index 4
        // reads hud-clear-x4 and hud-clear-y4.
        for (int i = 0; i < controls.length; i++) {
            controls[i].x = preferences.getFloat(positionPrefix(controls[i]) + "x" + i, controls[i].x0);
            controls[i].y = preferences.getFloat(positionPrefix(controls[i]) + "y" + i, controls[i].y0);
        }
        overlay = new TouchOverlayState(preferences.getBoolean("visible", !gamepadConnected()),
                SystemClock.uptimeMillis());
        setFocusable(false);
        setContentDescription("reSOT touch controller");
    }

    /**
     * A second call while active does nothing, so the listener and poll are never registered
     * twice.
     */
    void start() {
        if (active) return; active = true;
        if (inputManager != null) inputManager.registerInputDeviceListener(this, null);
        post(rumblePoll);
    }

    /**
     * Stops polling and vibration, ends any native menu pointer with kind 3, and releases all held
     * inputs.
     */
    void stop() {
        active = false; removeCallbacks(rumblePoll);
        if (inputManager != null) inputManager.unregisterInputDeviceListener(this);
        cancelRumble();
        menuPointer = -1;
        nativePointer(0f, 0f, 3);
        reset();
    }

    /**
     * Skips the cancel call when nothing was started; vibrator runtime errors are swallowed so
     * teardown still clears lastAmplitude.
     */
    private void cancelRumble() {
        if (lastAmplitude != 0 && vibrator != null) {
            try { vibrator.cancel(); } catch (RuntimeException ignored) {}
        }
        lastAmplitude = 0;
    }

    /**
     * Runs on the UI thread while active, every 16 ms while rumbling and every 48 ms otherwise.
     * Amplitude is forced to 0 while editing, outside scene 0 or with a gamepad attached, and
     * native values are capped at 255. A 110 ms one-shot is reissued when the level changes or 70
     * ms after the previous one, so successive shots overlap and the motor runs without gaps.
     */
    private final Runnable rumblePoll = new Runnable() {
        @Override public void run() {
            if (!active) return;
            updateScene();
            int amplitude = editing || scene != 0 || gamepadConnected()
                    ? 0 : Math.min(255, nativeRumble());
            if (vibrator != null && vibrator.hasVibrator()) {
                if (amplitude == 0) {
                    cancelRumble();
                } else if (amplitude != lastAmplitude
                        || SystemClock.uptimeMillis() - lastVibration >= 70L) {
                    try {
                        vibrator.vibrate(VibrationEffect.createOneShot(110L,
                                vibrator.hasAmplitudeControl() ? Math.max(1, amplitude) : VibrationEffect.DEFAULT_AMPLITUDE),
                                rumbleAttributes);
                        lastAmplitude = amplitude;
                        lastVibration = SystemClock.uptimeMillis();
                    } catch (RuntimeException failed) { cancelRumble(); }
                }
            }
            postDelayed(this, amplitude != 0 ? 16 : 48);
        }
    };

    /**
     * Counts a device only if it is physical and its sources include every bit of SOURCE_GAMEPAD.
     */
    private static boolean gamepadConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && !device.isVirtual()
                    && (device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) return true;
        }
        return false;
    }

    /**
     * When a gamepad appears while controls are shown and not being edited, gameplay controls are
     * hidden and held touches released so no input stays pressed.
     */
    @Override public void onInputDeviceAdded(int id) {
        if (gamepadConnected() && controlsVisible() && !editing) {
            overlay.setGameplayVisible(false, SystemClock.uptimeMillis());
            reset();
        }
    }
    /**
     * Controls come back when no gamepad remains and they are currently hidden.
     */
    @Override public void onInputDeviceRemoved(int id) {
        if (!gamepadConnected() && !overlay.gameplayVisible()) {
            overlay.setGameplayVisible(true, SystemClock.uptimeMillis());
            invalidate();
        }
    }
    @Override public void onInputDeviceChanged(int id) {}

    /**
     * scale fits the 960x540 layout inside the view, and the logical size is the view measured in
     * those units. Example: 2400x1080 gives scale 2 and logical 1200x540, so controls with x0
     * above 480 move right by 240 and Pause and Back by 120. Shifts use the change from the
     * previous logical size, so repeated resizes don't stack; the 0.01 floor avoids dividing by
     * zero for an empty view.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) nativeViewport(w / (float) h);
        float nextScale = Math.max(0.01f, Math.min(w / 960f, h / 540f));
        float nextW = w / nextScale, nextH = h / nextScale;
        scale = nextScale;
        // Centred controls follow the middle; right and bottom ones follow their edge.
        for (Control control : controls) {
            if (centred(control)) control.x += (nextW - logicalW) / 2f;
            else if (control.x0 > 480f) control.x += nextW - logicalW;
            if (control.y0 > 270f) control.y += nextH - logicalH;
        }
        logicalW = nextW; logicalH = nextH;
        invalidate();
    }

    /**
     * Drops every held input and pending timer, then publishes the neutral state; used on cancel,
     * visibility changes, edit-mode changes and scene changes.
     */
    private void reset() {
        removeCallbacks(longToggle);
        removeCallbacks(clearNavigation);
        navigationPulse = 0;
        menuPointer = -1;
        nativePointer(0f, 0f, 3);
        owners.clear(); dragControl = dragPointer = cameraPointer = movePointer = -1;
        moveDX = moveDY = camDX = camDY = 0f;
        publish(); invalidate();
    }

    /**
     * Sends a full snapshot each call rather than changes. While editing everything is zero, and
     * with controls hidden only the navigation pulse goes through. Otherwise each owner that is a
     * control index adds its bit, trigger 4, the value of BACK, fills the left trigger and trigger
     * 5 the right, each at 32767.
     */
    private void publish() {
        if (editing) { nativeState(0, 0, 0, 0, 0, 0, 0); return; }
        if (!controlsVisible()) {
            nativeState(0, 0, 0, 0, 0, 0, navigationPulse);
            return;
        }
        int buttons = navigationPulse, left = 0, right = 0;
        for (int i = 0; i < owners.size(); i++) {
            int owner = owners.valueAt(i);
            if (owner < 0) continue;
            Control c = controls[owner];
            if (c.bit >= 0) buttons |= 1 << c.bit;
            if (c.trigger == BACK) left = 32767;
            if (c.trigger == 5) right = 32767;
        }
        nativeState(axis(moveDX, STICK_R), axis(moveDY, STICK_R),
                    axis(camDX, CAMERA_R), axis(camDY, CAMERA_R), left, right, buttons);
    }

    /**
     * Divides by the radius, applies a 10 percent dead zone and clamps to -1..1; delta 35 on
     * STICK_R gives 0.5 and 16384, while delta 6 gives 0.086 and 0.
     */
    private static int axis(float delta, float radius) {
        float value = delta / radius; if (Math.abs(value) < 0.10f) return 0;
        return Math.round(Math.max(-1f, Math.min(1f, value)) * 32767f);
    }
    private float toolbarY() { return 36f; }
    private float navigationY() { return logicalH - 56f; }
    private boolean controlsVisible() { return editing || overlay.controlsVisible(); }
    private boolean navigationVisible() { return !editing && overlay.navigationVisible(); }

    /**
     * The order of tests sets priority: toggle and FPS, then Save and Reset while editing, then
     * the bottom-corner Back and Confirm bands, then controls in array order with a target 15
     * percent larger than drawn, and finally the free area, split at 42 percent of the width into
     * move and camera. Returns NONE when controls are hidden or an edit touch misses every
     * control.
     */
    private int hit(float lx, float ly) {
        if (inside(lx, ly, logicalW / 2f, toolbarY(), 30f)) return TOGGLE;
        if (inside(lx, ly, 36f, toolbarY(), 26f)) return FPS;
        if (editing && inside(lx, ly, logicalW / 2f + 150f, toolbarY(), 30f)) return SAVE;
        if (editing && inside(lx, ly, logicalW / 2f - 150f, toolbarY(), 30f)) return RESET;
        // The bands run from 36 units above the button centre to the bottom edge, and from 16 to
        // 96 units in from each side.
        if (navigationVisible() && ly >= navigationY() - 36f && ly <= logicalH) {
            if (lx >= 16f && lx <= 96f) return MENU_BACK;
            if (lx >= logicalW - 96f && lx <= logicalW - 16f) return MENU_CONFIRM;
        }
        if (!controlsVisible()) return NONE;
        for (int i = 0; i < controls.length; i++)
            if (inside(lx, ly, controls[i].x, controls[i].y, controls[i].r * 1.15f)) return i;
        if (editing) return NONE;
        return lx < logicalW * 0.42f ? MOVE : CAMERA;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        updateScene();
        int action = event.getActionMasked(), index = event.getActionIndex();
        // Only the action pointer is read here; ACTION_MOVE reads every pointer itself. Logical
        // coordinates are pixels divided by scale.
        int id = event.getPointerId(index); float lx = event.getX(index) / scale, ly = event.getY(index) / scale;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                int hit = hit(lx, ly);
                // Starts the 600 ms long-press timer; a release before it fires counts as a tap.
                if (hit == TOGGLE) {
                    toggleDown = SystemClock.uptimeMillis();
                    owners.put(id, TOGGLE); postDelayed(longToggle, 600);
                } else if (hit == FPS) {
                    nativeToggleFps(); owners.put(id, FPS);
                } else if (hit == MENU_BACK || hit == MENU_CONFIRM) {
                    owners.put(id, hit);
                } else if (hit == SAVE) {
                    // Edit mode is left before reset so publish goes back to sending live input.
                    save(); editing = false; owners.put(id, SAVE); reset();
                } else if (hit == RESET) {
                    // Restores defaults with the same edge offsets onSizeChanged applies; nothing
                    // is stored until SAVE.
                    for (Control c : controls) {
                        c.x = c.x0 + (centred(c) ? (logicalW - 960f) / 2f : c.x0 > 480f ? logicalW - 960f : 0f);
                        c.y = c.y0 + (c.y0 > 270f ? logicalH - 540f : 0f);
                    }
                    owners.put(id, RESET);
                } else if (editing && hit >= 0 && dragPointer < 0) {
                    dragPointer = id; dragControl = hit; dragOffX = lx - controls[hit].x; dragOffY = ly - controls[hit].y;
                } else if (hit == MOVE && movePointer < 0) {
                    movePointer = id; moveX = lx; moveY = ly; moveDX = moveDY = 0f; owners.put(id, MOVE);
                } else if (hit == CAMERA && cameraPointer < 0) {
                    cameraPointer = id; camX = lx; camY = ly; camDX = camDY = 0f; owners.put(id, CAMERA);
                } else if (hit >= 0) {
                    owners.put(id, hit);
                } else if (hit == NONE && scene != 0 && menuPointer < 0) {
                    // Outside gameplay an unclaimed touch drives the native menu pointer.
                    menuPointer = id; menuDownX = event.getX(index); menuDownY = event.getY(index);
                    // Menu coordinates are fractions of the view size, not logical units; the
                    // press is sent with kind 1.
                    nativePointer(menuDownX / getWidth(), menuDownY / getHeight(), 1);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Move events batch all pointers, so each one is checked against the menu, drag,
                // stick and camera roles.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int moved = event.getPointerId(i);
                    float x = event.getX(i) / scale, y = event.getY(i) / scale;
                    if (moved == menuPointer) nativePointer(event.getX(i) / getWidth(), event.getY(i) / getHeight(), 0);
                    if (moved == dragPointer && dragControl >= 0) {
                        Control c = controls[dragControl];
                        // Clamping by the radius keeps the whole disc inside the logical area.
                        c.x = Math.max(c.r, Math.min(logicalW - c.r, x - dragOffX));
                        c.y = Math.max(c.r, Math.min(logicalH - c.r, y - dragOffY));
                    } else if (moved == movePointer) {
                        moveDX = x - moveX; moveDY = y - moveY;
                        float distance = (float) Math.hypot(moveDX, moveDY);
                        float reach = STICK_R * 1.6f;
                        // Leash: beyond 1.6 times STICK_R, which is 112 units, the origin is
                        // pulled along behind the finger. A finger 200 units right of the origin
                        // moves the origin 88 units right and leaves a delta of 112, which axis
                        // still clamps to full deflection.
                        if (distance > reach) {
                            moveX = x - moveDX / distance * STICK_R * 1.6f;
                            moveY = y - moveDY / distance * STICK_R * 1.6f;
                            moveDX = x - moveX; moveDY = y - moveY;
                        }
                    }
                    else if (moved == cameraPointer) { camDX = x - camX; camDY = y - camY; }
                } publish(); invalidate(); return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel releases everything at once, whichever pointer it names.
                if (action == MotionEvent.ACTION_CANCEL) { removeCallbacks(longToggle); reset(); return true; }
                // After a long press editing is already true, so the release doesn't toggle too.
                // Visibility is stored only from scene 0.
                if (owners.get(id, NONE) == TOGGLE) {
                    removeCallbacks(longToggle);
                    if (!editing && SystemClock.uptimeMillis() - toggleDown < 600) {
                        overlay.toggle(SystemClock.uptimeMillis());
                        if (scene == 0) preferences.edit()
                                .putBoolean("visible", overlay.gameplayVisible()).apply();
                        reset();
                    }
                }
                int owner = owners.get(id, NONE);
                // Back and Confirm fire on release, and only if the finger is still over the same
                // button.
                if ((owner == MENU_BACK || owner == MENU_CONFIRM)
                        && hit(lx, ly) == owner) pulseNavigation(owner);
                if (id == menuPointer) {
                    float pageX = event.getX(index), pageY = event.getY(index);
                    // In scene 1 a release more than 16 percent of the width right of the press
                    // and within 10 percent of the height vertically counts as a swipe; on a
                    // 1920-pixel-wide view that means more than about 307 pixels. A swipe sends
                    // kind 3 and then kind 4 instead of 2, and skips performClick.
                    boolean drag = scene == 1
                            && pageX - menuDownX > getWidth() * 0.16f
                            && Math.abs(pageY - menuDownY) < getHeight() * 0.10f;
                    if (drag) nativePointer(0f, 0f, 3);
                    nativePointer(pageX / getWidth(), pageY / getHeight(),
                            drag ? 4 : 2);
                    menuPointer = -1;
                    if (!drag) performClick();
                }
                if (id == movePointer) { movePointer = -1; moveDX = moveDY = 0f; }
                if (id == cameraPointer) { cameraPointer = -1; camDX = camDY = 0f; }
                if (id == dragPointer) { dragPointer = dragControl = -1; }
                owners.delete(id); publish(); invalidate(); return true;
        } publish(); invalidate(); return true;
    }

    /**
     * Back maps to the EAST bit and Confirm to the SOUTH bit for 100 ms. publish adds the pulse
     * even when controls are hidden, so menus still receive it, and a new tap restarts the 100 ms
     * window.
     */
    private void pulseNavigation(int control) {
        menuPointer = -1; nativePointer(0f, 0f, 3);
        navigationPulse = 1 << (control == MENU_BACK ? EAST : SOUTH);
        removeCallbacks(clearNavigation);
        postDelayed(clearNavigation, 100L);
        performClick();
    }

    private final Runnable clearNavigation = () -> {
        navigationPulse = 0;
        publish();
        invalidate();
    };

    /**
     * Fires if the toggle is still held 600 ms after the press, entering edit mode with the
     * controls forced visible.
     */
    private final Runnable longToggle = new Runnable() {
        @Override public void run() { editing = true; overlay.showForEditing(); reset(); }
    };

    private static boolean centred(Control c) { return c.bit == START || c.bit == BACK; }
    /**
     * Each group has its own key prefix, so keys under one prefix never collide with another
     * group's keys.
     */
    private static String positionPrefix(Control c) {
        if (centred(c)) return "centre-v2-";
        if (c.trigger == BACK) return "hud-clear-";
        return "gold-";
    }

    /**
     * Stores each position minus the current edge offset, the inverse of what onSizeChanged and
     * RESET add, so the saved layout stays in base coordinates. Example: at logical width 1200
     * Jump sits at x 1140 and is saved as 900. Saving also marks the controls visible.
     */
    private void save() {
        SharedPreferences.Editor edit = preferences.edit();
        for (int i = 0; i < controls.length; i++) {
            edit.putFloat(positionPrefix(controls[i]) + "x" + i,
                    controls[i].x - (centred(controls[i])
                            ? (logicalW - 960f) / 2f : controls[i].x0 > 480f ? logicalW - 960f : 0f));
            edit.putFloat(positionPrefix(controls[i]) + "y" + i,
                    controls[i].y - (controls[i].y0 > 270f ? logicalH - 540f : 0f));
        }
        edit.putBoolean("visible", true).apply();
    }

    /**
     * Calling super keeps click accessibility events and listeners working for taps handled in
     * onTouchEvent.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * Checked on every touch and poll tick; on a change it leaves edit mode, releases the menu
     * pointer and all touches, and stops rumble so nothing carries into the new scene.
     */
    private void updateScene() {
        int next = nativeScene();
        if (next == scene) return; scene = next; overlay.sceneChanged(next, SystemClock.uptimeMillis());
        removeCallbacks(longToggle); editing = false; menuPointer = -1; nativePointer(0f, 0f, 3); reset(); cancelRumble();
    }
    /**
     * The argument is a value stored in owners, either a control index or a negative hit code, and
     * the dragged control also counts as held.
     */
    private boolean held(int bit) { return owners.indexOfValue(bit) >= 0 || dragControl == bit; }

    /**
     * Fills with a radial gradient whose centre sits up and left of the disc's centre, adds three
     * rings, and then eight small diamonds round the rim at 45-degree steps.
     */
    private void disc(Canvas g, float x, float y, float r, boolean active) {
        p.setStyle(Paint.Style.FILL);
        p.setShader(new RadialGradient(x - r * 0.25f, y - r * 0.30f, r * 1.35f,
                new int[] { active ? 0xee439bc4 : 0xbb456877, active ? 0xe5195485 : 0xaa102d46, 0xcc081925 },
                null, Shader.TileMode.CLAMP));
        g.drawCircle(x, y, r, p); p.setShader(null);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3f);
        p.setColor(active ? 0xffffe9a6 : 0xdcc69a48); g.drawCircle(x, y, r - 1.5f, p);
        p.setStrokeWidth(1f); p.setColor(0xcfffdc88); g.drawCircle(x, y, r - 5f, p);
        p.setColor(0x806c4a20); g.drawCircle(x, y, r - 8f, p);
        for (int star = 0; star < 8; star++) {
            double angle = Math.PI * star / 4.0;
            float cx = (float) Math.cos(angle), cy = (float) Math.sin(angle), tip = r - 6.5f;
            float px = x + cx * tip, py = y + cy * tip;
            p.setColor(active ? 0xfffff1bc : 0xdce7bf68);
            // Each diamond is a closed four-point outline, 2 units long along the radius and 1.5
            // units wide across it.
            line(g, px + cx * 2f, py + cy * 2f, px - cy * 1.5f, py + cx * 1.5f,
                    px - cx * 2f, py - cy * 2f, px + cy * 1.5f, py - cx * 1.5f, px + cx * 2f, py + cy * 2f);
        }
    }

    /**
     * Draws the base with four arrowheads turned by 90 degrees each. The knob is clamped to
     * STICK_R on screen, although the finger delta may reach 1.6 times that.
     */
    private void stick(Canvas g, float x, float y, float dx, float dy) {
        disc(g, x, y, STICK_R, false);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1f); p.setColor(0x80ebc779);
        g.drawCircle(x, y, STICK_R * 0.72f, p);
        for (int quarter = 0; quarter < 4; quarter++) {
            g.save(); g.rotate(90f * quarter, x, y); p.setStyle(Paint.Style.FILL); p.setColor(0xdce7bf68);
            path.reset(); path.moveTo(x, y - STICK_R + 10f); path.lineTo(x - 7f, y - STICK_R + 23f);
            path.lineTo(x + 7f, y - STICK_R + 23f); path.close(); g.drawPath(path, p); g.restore();
        }
        float distance = (float) Math.hypot(dx, dy), scaleToRadius = distance > STICK_R ? STICK_R / distance : 1f;
        float sx = x + dx * scaleToRadius, sy = y + dy * scaleToRadius;
        p.setStyle(Paint.Style.FILL);
        p.setShader(new RadialGradient(sx - 8f, sy - 9f, 36f,
                new int[] { 0xffcefaff, 0xee299fdb, 0xdd113f99 }, null, Shader.TileMode.CLAMP));
        g.drawCircle(sx, sy, 28f, p); p.setShader(null);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3f); p.setColor(0xffffd98a);
        g.drawCircle(sx, sy, 29f, p);
    }

    /**
     * Shifting the baseline down by 0.36 times the text size centres the text roughly on y.
     */
    private void label(Canvas g, String text, float x, float y, float size) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xffffe4a4);
        p.setTextAlign(Paint.Align.CENTER); p.setTextSize(size);
        g.drawText(text, x, y + size * 0.36f, p);
    }

    /**
     * Takes x, y pairs and draws them as one open polyline, so the value count must be even and at
     * least two.
     */
    private void line(Canvas g, float... values) {
        path.reset(); path.moveTo(values[0], values[1]);
        for (int i = 2; i < values.length; i += 2) path.lineTo(values[i], values[i + 1]);
        g.drawPath(path, p);
    }

    /**
     * Glyphs are drawn on a 22-unit grid scaled to size around the centre. A name with no case
     * draws nothing and still restores the canvas. "eye" is used by the toggle and gets a slash
     * while controls are hidden.
     */
    private void glyph(Canvas g, String name, float cx, float cy, float size, boolean active) {
        g.save(); g.translate(cx, cy); g.scale(size / 22f, size / 22f);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2f); p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND); p.setColor(active ? 0xffffffff : 0xffffd98a);
        switch (name) {
            case "pause": line(g, -5, -9, -5, 9); line(g, 5, -9, 5, 9); break;
            case "back": line(g, 10, 0, -10, 0); line(g, -4, -6, -10, 0, -4, 6); break;
            case "jump":
                g.drawCircle(0, -11, 2.8f, p); line(g, 0, -8, 0, 0);
                line(g, -9, -12, -5, -5, 0, -4, 5, -5, 9, -12);
                line(g, 0, 0, -6, 4, -3, 8); line(g, 0, 0, 6, 4, 3, 8);
                line(g, -7, 12, -7, 15); line(g, 0, 11, 0, 16); line(g, 7, 12, 7, 15); break;
            case "cancel": line(g, -9, -9, 9, 9); line(g, 9, -9, -9, 9); break;
            case "sword": line(g, -11, 11, 9, -9); line(g, 9, -9, 12, -12);
                line(g, -11, 4, -4, 11); line(g, -12, 12, -9, 9); break;
            case "dagger": line(g, -6, 8, 6, -8, 9, -12, 5, -9); line(g, -9, 3, -3, 9);
                line(g, -8, 10, -10, 12); break;
            case "rewind":
                p.setColor(active ? 0xffffe6a0 : 0xffffd27a);
                line(g, -8, -12, 8, -12, -8, 12, 8, 12, -8, -12); line(g, -4, 9, 4, 9); break;
            case "special":
                g.drawCircle(1, -10, 2.6f, p);
                line(g, 0, -7, -3, 0, 3, 4, 7, 9); line(g, -3, 0, -8, 5, -12, 5);
                line(g, -1, -5, 5, -3, 9, -7); line(g, -1, -5, -6, -7, -9, -3);
                line(g, 12, -13, 12, 13); line(g, -14, -1, -10, -1); line(g, -14, 10, -8, 10); break;
            case "look":
                line(g, -11, -6, 11, -6, 11, 8, -11, 8, -11, -6); g.drawCircle(0, 1, 4f, p);
                line(g, -5, -6, -3, -10, 3, -10, 5, -6); break;
            case "recenter":
                g.drawArc(new RectF(-10, -10, 10, 10), 40, 290, false, p); line(g, 10, -8, 8, -1, 2, -4); break;
            case "altview":
                line(g, -13, 0, -6, -6, 6, -6, 13, 0, 6, 6, -6, 6, -13, 0);
                g.drawCircle(0, 0, 3.5f, p); break;
            case "eye":
                line(g, -13, 0, -6, -6, 6, -6, 13, 0, 6, 6, -6, 6, -13, 0);
                g.drawCircle(0, 0, 3.5f, p);
                if (!active) line(g, -12, 12, 12, -12); break;
            case "confirm": line(g, -10, 0, 10, 0); line(g, 4, -6, 10, 0, 4, 6); break;
            case "right": line(g, -4, -7, 4, 0, -4, 7); break;
            case "left": line(g, 4, -7, -4, 0, 4, 7); break;
            case "up": line(g, -7, 4, 0, -4, 7, 4); break;
            case "down": line(g, -7, -4, 0, 4, 7, -4); break;
        }
        p.setStyle(Paint.Style.FILL); g.restore();
    }

    /**
     * Scales the canvas once so every helper works in logical units. The toggle is drawn in a
     * layer clipped to its 64-unit box, so the fade alpha applies to the disc and eye together.
     */
    @Override protected void onDraw(Canvas g) {
        g.save(); g.scale(scale, scale);
        long now = SystemClock.uptimeMillis();
        float alpha = editing ? 1f : overlay.toggleAlpha(now);
        if (alpha > 0f) {
            int layer = g.saveLayerAlpha(logicalW / 2f - 32f, toolbarY() - 32f,
                    logicalW / 2f + 32f, toolbarY() + 32f, Math.round(alpha * 0xff));
            disc(g, logicalW / 2f, toolbarY(), 26f, editing);
            glyph(g, "eye", logicalW / 2f, toolbarY(), 20f, controlsVisible());
            g.restoreToCount(layer);
        }
        // Keeps asking for frames until the overlay reports the fade finished.
        if (!editing && overlay.fading(now)) postInvalidateOnAnimation();
        if (editing) {
            disc(g, logicalW / 2f + 150f, toolbarY(), 28f, false);
            label(g, "SAVE", logicalW / 2f + 150f, toolbarY(), 13f);
            disc(g, logicalW / 2f - 150f, toolbarY(), 28f, false);
            label(g, "RESET", logicalW / 2f - 150f, toolbarY(), 12f);
            label(g, "DRAG THE CONTROLS, THEN SAVE", logicalW / 2f, toolbarY() + 56f, 15f);
        }
        // The overlay decides whether the FPS button shows, given the native counter's current
        // state.
        if (overlay.fpsButtonVisible(nativeFpsVisible())) {
            disc(g, 36f, toolbarY(), 22f, false); label(g, "FPS", 36f, toolbarY(), 11f);
        }
        if (navigationVisible()) {
            disc(g, 56f, navigationY(), 28f, held(MENU_BACK));
            glyph(g, "back", 56f, navigationY(), 20f, held(MENU_BACK));
            label(g, "Back", 56f, navigationY() + 42f, 13f);
            disc(g, logicalW - 56f, navigationY(), 28f, held(MENU_CONFIRM));
            glyph(g, "confirm", logicalW - 56f, navigationY(), 20f, held(MENU_CONFIRM));
            label(g, "Confirm", logicalW - 56f, navigationY() + 42f, 13f);
        }
        if (controlsVisible()) {
            for (int i = 0; i < controls.length; i++) {
                Control c = controls[i]; boolean active = held(i);
                disc(g, c.x, c.y, c.r, active); glyph(g, c.glyph, c.x, c.y, c.r * 0.70f, active);
                if (editing) label(g, c.name.toUpperCase(Locale.ROOT), c.x, c.y + c.r + 12f, 10f);
            }
            // With no finger on the stick, an idle stick is drawn at a fixed spot near the bottom
            // left, but not while editing.
            if (movePointer >= 0) stick(g, moveX, moveY, moveDX, moveDY);
            else if (!editing) stick(g, 124f, logicalH - 114f, 0f, 0f);
            if (cameraPointer >= 0) {
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2f); p.setColor(0x6066c9ff);
                g.drawCircle(camX, camY, CAMERA_R, p);
            }
        }
        g.restore();
    }

    /**
     * Compares squared distances, avoiding a square root; a point exactly on the circle counts as
     * inside.
     */
    private static boolean inside(float x, float y, float cx, float cy, float r) {
        x -= cx; y -= cy; return x * x + y * y <= r * r;
    }
}
