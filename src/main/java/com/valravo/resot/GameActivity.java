/*
 * Hosts the game on the SDL activity. It refuses to load native libraries unless the APK verifies,
 * builds the engine's command line from intent extras, and picks a display mode. Two frame limits
 * feed applyRefreshRate: one set by the game through setRenderFrameLimit, and one derived from
 * thermal status that is also pushed to native code. Lifecycle callbacks start and stop the touch
 * overlay, and onDestroy detaches the thermal listener and drops any pending delayed change.
 * drawPanelText draws text into a caller's pixel array.
 */
package com.valravo.resot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
    static final String EXTRA_TARGET = "target";
    static final String EXTRA_GAME_DIR = "game";

    private PowerManager powerManager;
    private TouchControls touchControls;
    /**
     * applyRefreshRate treats 0 as no render limit.
     */
    private int renderFrameLimit = 60;
    /**
     * This cap stays 0 below LIGHT thermal status and is only written by the listener's apply
     * step.
     */
    private int thermalFrameLimit;
    private final Handler thermalHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the pending delayed raise, so that a newer status can cancel it before it applies.
     */
    private Runnable thermalRecovery;
    private final PowerManager.OnThermalStatusChangedListener thermalListener = status -> {
        // Hotter states give lower caps: LIGHT gives 90, MODERATE 60, SEVERE 45, and CRITICAL or
        // above 30.
        int limit = status >= PowerManager.THERMAL_STATUS_CRITICAL ? 30 :
                status >= PowerManager.THERMAL_STATUS_SEVERE ? 45 :
                status >= PowerManager.THERMAL_STATUS_MODERATE ? 60 :
                status >= PowerManager.THERMAL_STATUS_LIGHT ? 90 : 0;
        // Any earlier pending raise is cancelled first, so only the latest status counts. For
        // example, going from 45 to 90 waits, but a drop to 30 in the meantime applies at once and
        // discards that raise.
        if (thermalRecovery != null) thermalHandler.removeCallbacks(thermalRecovery);
        Runnable apply = () -> {
            thermalFrameLimit = limit;
            nativeThermalFrameLimit(limit);
            applyRefreshRate();
        };
        // Lower the cap immediately; raise or lift it only after a 30 second delay.
        if (thermalFrameLimit != 0 && (limit == 0 || limit > thermalFrameLimit)) {
            thermalRecovery = apply;
            thermalHandler.postDelayed(apply, 30_000);
        } else apply.run();
    };

    private boolean retail() {
        return "retail".equals(getIntent().getStringExtra(EXTRA_TARGET));
    }

    @Override
    protected String[] getLibraries() {
        // Verification runs synchronously before any library is named; an untrusted APK throws, so
        // the library list is never returned.
        ReleaseTrust.Status status = ReleaseTrust.verify(
                new File(getApplicationInfo().sourceDir), Build.VERSION.SDK_INT);
        if (status != ReleaseTrust.Status.TRUSTED) {
            throw new SecurityException(status == ReleaseTrust.Status.MODIFIED
                    ? "reSOT APK integrity check failed. Download the official GitHub release."
                    : "reSOT APK verification unavailable. Please restart and retry.");
        }
        // Any target value other than retail selects the demo engine library.
        return new String[]{"SDL3", retail() ? "resot_retail" : "resot_demo"};
    }

    @Override
    protected String[] getArguments() {
        File dataDir = getExternalFilesDir(null);
        String gameDir = getIntent().getStringExtra(EXTRA_GAME_DIR);
        // Retail saves are prepared in the data directory before launch, and a failure stops the
        // start instead of launching without them.
        if (retail() && gameDir != null) {
            if (dataDir == null) dataDir = getFilesDir();
            try {
                SaveFolders.prepare(new File(gameDir),
                        new File(dataDir, "saves/xbox-retail"));
            } catch (IOException error) {
                throw new IllegalStateException("Cannot migrate retail saves", error);
            }
        }
        ArrayList<String> arguments = new ArrayList<>(Arrays.asList(
                "--game", gameDir == null ? "" : gameDir,
                "--data", (dataDir == null ? getFilesDir() : dataDir).getAbsolutePath(),
                "--native-libs", getApplicationInfo().nativeLibraryDir));
        GpuDrivers.addArguments(this, arguments);
        return arguments.toArray(new String[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, so the options file exists before the base class's own
        // setup.
        DefaultOptions.ensure(this);
        super.onCreate(savedInstanceState);
        // Without the engine (a refused start) there is no frame cap to set or listener to remove.
        powerManager = mLayout == null ? null
                : (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            powerManager.addThermalStatusListener(getMainExecutor(), thermalListener);
            // The current status is applied right away instead of waiting for the first change.
            thermalListener.onThermalStatusChanged(powerManager.getCurrentThermalStatus());
        }
        if (mLayout != null) {
            touchControls = new TouchControls(this);
            mLayout.addView(touchControls,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                               ViewGroup.LayoutParams.MATCH_PARENT));
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyRefreshRate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyRefreshRate();
        if (touchControls != null) touchControls.start();
    }

    @Override
    protected void onPause() {
        // The touch overlay is stopped on pause and on focus loss, and started again on resume and
        // on focus gain.
        if (touchControls != null) touchControls.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (powerManager != null) powerManager.removeThermalStatusListener(thermalListener);
        // This drops a pending delayed thermal raise, so it cannot call native code after the
        // activity is gone.
        thermalHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (touchControls != null) {
            if (hasFocus) touchControls.start();
            else touchControls.stop();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public void setRenderFrameLimit(int frameLimit) {
        // The limit fields and window attributes change only on the UI thread, so calls from other
        // threads are handed over.
        runOnUiThread(() -> {
            renderFrameLimit = frameLimit;
            applyRefreshRate();
        });
    }

    private void applyRefreshRate() {
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode active = display.getMode();
        // The stricter of two non-zero limits wins, and with one of them 0 the other is used; for
        // example, render 60 and thermal 45 give 45.
        int effective = thermalFrameLimit != 0 && renderFrameLimit != 0
                ? Math.min(thermalFrameLimit, renderFrameLimit)
                : thermalFrameLimit != 0 ? thermalFrameLimit : renderFrameLimit;
        // Pick the smallest refresh rate of the active resolution that covers
        // the frame limit (at least 60 Hz). Without a limit or a matching mode,
        // use the highest refresh rate of the active resolution.
        float requested = Math.max(60, effective);
        Display.Mode best = null;
        Display.Mode fastest = active;
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() != active.getPhysicalWidth()
                    || mode.getPhysicalHeight() != active.getPhysicalHeight()) continue;
            if (mode.getRefreshRate() > fastest.getRefreshRate()) fastest = mode;
            // The 0.5 Hz slack lets a 59.94 Hz mode cover a request of 60. With 60, 90 and 120 Hz
            // modes, a limit of 45 or 60 picks 60 and a limit of 90 picks 90.
            if (mode.getRefreshRate() + 0.5f >= requested
                    && (best == null || mode.getRefreshRate() < best.getRefreshRate())) {
                best = mode;
            }
        }
        if (effective == 0 || best == null) best = fastest;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.preferredDisplayModeId = best.getModeId();
        params.preferredRefreshRate = best.getRefreshRate();
        getWindow().setAttributes(params);
    }

    private static native void nativeThermalFrameLimit(int frameLimit);

    private static final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static {
        panelPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        panelPaint.setTextSize(18f);
    }

    // Renders text into the given ARGB pixel buffer in place.
    public static void drawPanelText(int[] pixels, int width, int height,
                                     int x, int y, String text, int color) {
        // createBitmap from an array yields an immutable bitmap, so text is drawn on a mutable
        // copy whose pixels are then written back.
        final Bitmap bitmap = Bitmap.createBitmap(pixels, width, height,
                                                  Bitmap.Config.ARGB_8888)
                .copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        // The Paint is static and its colour is set per call, so concurrent callers are serialised
        // on it.
        synchronized (panelPaint) {
            panelPaint.setColor(color);
            // Draw relative to the cell's top, not its alphabetic baseline.
            canvas.drawText(text, x, y - panelPaint.ascent(), panelPaint);
        }
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
    }
}
