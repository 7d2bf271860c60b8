/*
 * Robolectric tests of GameActivity against the standin Engine, which records the frame limit and
 * arguments it receives. They cover the refusal shown when the integrity check fails, the launch
 * arguments together with save and GPU driver setup, the thermal frame cap and its delayed rise,
 * the choice of display mode, and panel text drawing. Most tests build the activity without
 * creating it and reach the private thermal listener by reflection, calling it directly.
 */
package com.valravo.resot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.Display;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The target and game extras are what GameActivity reads to choose the game folder.
     */
    private static Intent intent(String target, File game) {
        return new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("target", target).putExtra("game", game.getAbsolutePath());
    }

    /**
     * A game folder under the app's external files directory, created if missing.
     */
    private static File game(String name) {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        dir.mkdirs();
        return dir;
    }

    /** Begins behind the integrity check: the engine is loaded by its control, the activity not created. */
    private static GameActivity behindTheCheck() {
        Engine.frameLimit();
        return Robolectric.buildActivity(GameActivity.class, intent("demo", game("xbox-demo"))).get();
    }

    /**
     * Calls the activity's private listener directly, so no PowerManager callback is needed.
     */
    private static void thermal(GameActivity activity, int status) throws Exception {
        Field listener = GameActivity.class.getDeclaredField("thermalListener");
        listener.setAccessible(true);
        ((PowerManager.OnThermalStatusChangedListener) listener.get(activity)).onThermalStatusChanged(status);
    }

    @Test
    public void anUnofficialApkIsRefusedBeforeTheEngineStarts() {
        int limit = Engine.frameLimit();
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.POWER_SERVICE);
        // A status whose cap differs from the engine's, so a cap set despite the refusal shows.
        shadowOf(power).setCurrentThermalStatus(limit == 45
                ? PowerManager.THERMAL_STATUS_CRITICAL : PowerManager.THERMAL_STATUS_SEVERE);
        ActivityController<GameActivity> start = Robolectric.buildActivity(GameActivity.class,
                intent("demo", game("xbox-demo"))).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("integrity check failed"));
        // Besides the dialog, the refusal must leave no trace: no arguments reach the engine, the
        // frame limit is unchanged, and no thermal listener is registered.
        assertNull(Engine.arguments());
        assertEquals(limit, Engine.frameLimit());
        assertTrue(shadowOf(power).getThermalStatusListeners().isEmpty());
        // Confirming the dialog and running the main looper must finish the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(start.get().isFinishing());
        start.destroy();
    }

    @Test
    public void argumentsNameTheGameDataLibrariesSavesAndDriver() throws Exception {
        // Without a driver, the demo gets only the game, data and native library paths.
        File demo = game("xbox-demo");
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent("demo", demo)).get();
        File data = activity.getExternalFilesDir(null);
        String libs = activity.getApplicationInfo().nativeLibraryDir;
        assertEquals(Arrays.asList("--game", demo.getAbsolutePath(), "--data", data.getAbsolutePath(),
                "--native-libs", libs), Arrays.asList(activity.getArguments()));

        File retail = game("xbox-retail");
        // Saves inside the game folder's UDATA and older ones under saves/xbox-retail/UserData;
        // the test only checks that both end up under saves/xbox-retail/UDATA.
        new File(retail, "UDATA/4d530001").mkdirs();
        Files.write(new File(retail, "UDATA/4d530001/save.bin").toPath(), new byte[]{1});
        File saves = new File(data, "saves/xbox-retail");
        new File(saves, "UserData").mkdirs();
        Files.write(new File(saves, "UserData/old.bin").toPath(), new byte[]{2});
        File driver = new File(activity.getFilesDir(), "gpu-drivers/driver-1");
        driver.mkdirs();
        Files.write(new File(driver, "vulkan.so").toPath(), new byte[]{3});
        // An enabled driver is a folder plus a library name, stored in the gpu-driver preferences
        // that the next activity built here reads.
        activity.getSharedPreferences("gpu-driver", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", true).putString("dir", driver.getAbsolutePath())
                .putString("lib", "vulkan.so").commit();

        // The driver folder is passed with a trailing slash, after the native library path.
        activity = Robolectric.buildActivity(GameActivity.class, intent("retail", retail)).get();
        assertEquals(Arrays.asList("--game", retail.getAbsolutePath(), "--data", data.getAbsolutePath(),
                "--native-libs", libs, "--driver-dir", driver.getAbsolutePath() + "/",
                "--driver-lib", "vulkan.so"), Arrays.asList(activity.getArguments()));
        assertTrue(new File(saves, "UDATA/4d530001/save.bin").isFile());
        assertTrue(new File(saves, "UDATA/old.bin").isFile());
    }

    @Test
    public void theThermalCapDropsAtOnceAndRisesOnlyAfterThirtySeconds() throws Exception {
        GameActivity activity = behindTheCheck();
        thermal(activity, PowerManager.THERMAL_STATUS_SEVERE);
        // SEVERE caps the limit at 45 at once.
        assertEquals(45, Engine.frameLimit());
        thermal(activity, PowerManager.THERMAL_STATUS_LIGHT);
        // After LIGHT, the cap stays at 45 through 29 seconds and rises to 90 only at the 30th,
        // while CRITICAL drops it to 30 with no wait.
        ShadowLooper.idleMainLooper(29, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(45, Engine.frameLimit());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(90, Engine.frameLimit());
        thermal(activity, PowerManager.THERMAL_STATUS_CRITICAL);
        assertEquals(30, Engine.frameLimit());
    }

    @Test
    public void theDisplayModeCoversTheTighterLimit() throws Exception {
        GameActivity activity = behindTheCheck();
        Display.Mode active = activity.getWindowManager().getDefaultDisplay().getMode();
        int w = active.getPhysicalWidth(), h = active.getPhysicalHeight();
        // Modes at 60, 90 and 120 Hz share the active resolution, and the 144 Hz mode is one pixel
        // wider, so it is never chosen.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(active.getModeId(), w, h, 60f), new Display.Mode(71, w, h, 90f),
                new Display.Mode(72, w, h, 120f), new Display.Mode(73, w + 1, h, 144f));
        // The tests expect the slowest mode that covers the limit: 90 gives the 90 Hz mode, and 0
        // gives the fastest, 120 Hz.
        activity.setRenderFrameLimit(90);
        assertEquals(71, activity.getWindow().getAttributes().preferredDisplayModeId);
        activity.setRenderFrameLimit(0);
        assertEquals(72, activity.getWindow().getAttributes().preferredDisplayModeId);
        // Under LIGHT, a limit of 120 still gets the 90 Hz mode. Under SEVERE the cap of 45 is
        // covered by the 60 Hz active mode.
        thermal(activity, PowerManager.THERMAL_STATUS_LIGHT);
        activity.setRenderFrameLimit(120);
        assertEquals(71, activity.getWindow().getAttributes().preferredDisplayModeId);
        thermal(activity, PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals(active.getModeId(), activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void panelTextIsDrawnIntoThePixels() {
        // A 64×32 buffer that starts all zero, so any non-zero pixel shows the text was drawn.
        int[] pixels = new int[64 * 32];
        GameActivity.drawPanelText(pixels, 64, 32, 2, 2, "FPS 60", 0xFFFFFFFF);
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel != 0));
    }
}
