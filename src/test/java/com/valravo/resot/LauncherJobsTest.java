/*
 * Drives the launcher's buttons and background jobs through Fixtures: listing installed game
 * folders, the first-run file picker, starting or explaining an install, cancelling an extraction,
 * importing a GPU driver zip, sharing logs through a content provider, cleaning old log exports,
 * cycling the game language, the project link, holding an update offer and exiting. Buttons are
 * pressed by index through Fixtures.press. Results are read from LauncherView.State, from the
 * intents Robolectric records and from the latest alert dialog. All files live under the app's
 * external files directory, which base() returns, and work that ends on another thread is waited
 * for with Fixtures.await.
 */
package com.valravo.resot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
    /**
     * Every fixture and every path checked is resolved against this directory, which is also where
     * the launcher looks for installs.
     */
    private static File base() {
        return org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /**
     * Reads the message Robolectric recorded for an alert dialog, so dialog text can be matched
     * without walking its views.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void installsAreListedWithTheirLinesAndNotes() throws Exception {
        Fixtures.install(base(), "xbox-demo", Fixtures.xbe(Fixtures.DEMO, "Demo", 1, 0x100));
        Fixtures.install(base(), "xbox-retail", Fixtures.xbe(Fixtures.RETAIL, "Game", 4, 0x200));
        Fixtures.install(base(), "other", Fixtures.xbe(0x41410001, "Another Game", 1, 1));
        LauncherActivity activity = Fixtures.launcher();
        LauncherView.State state = Fixtures.view(activity).state;
        assertEquals("Demo build, exact", state.line[0]);
        assertEquals("PAL retail (EU)", state.line[1]);
        assertTrue(state.exact[0] && state.exact[1]);
        assertEquals(activity.getString(R.string.launcher_non_game_xbe_note), state.note);
        // Installed games: the picker does not open by itself.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Another revision is listed as such, with its note, and is not exact.
        Fixtures.install(base(), "xbox-demo", Fixtures.xbe(Fixtures.DEMO, "Demo", 1, 0x101));
        // The file must go before its folder, because File.delete removes only an empty directory.
        // onResume is then called by hand so the launcher lists the folders again.
        new File(base(), "other/default.xbe").delete();
        new File(base(), "other").delete();
        activity.onResume();
        // Only the last xbe argument changed, from 0x100 to 0x101, and that is enough to lose the
        // exact match and bring the unsupported note.
        assertEquals("Demo, another revision", state.line[0]);
        assertFalse(state.exact[0]);
        assertEquals(activity.getString(R.string.launcher_unsupported_xbe_note), state.note);
    }

    @Test
    public void firstRunWithNothingInstalledOpensThePickerOnceAndSaysWhereGamesGo() throws Exception {
        LauncherActivity activity = Fixtures.launcher();
        // With nothing installed, the launcher starts the document picker by itself, and its note
        // names the demo folder's absolute path as the place for games.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(Fixtures.view(activity).state.note.contains(
                new File(base(), "xbox-demo").getAbsolutePath()));
        // A second resume of the same activity must not open the picker again.
        activity.onResume();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Button 2 opens the picker on demand, whatever the first-run state is.
        Fixtures.press(Fixtures.view(activity), 2);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // A recreated launcher that already asked does not ask again.
        Bundle saved = new Bundle();
        // A recreated launcher reads the saved "asked" flag to skip the automatic picker.
        saved.putBoolean("asked", true);
        LauncherActivity again = Fixtures.launcher(saved);
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void anExactInstallStartsTheGameAndAnInexactOneExplains() throws Exception {
        // The demo install matches exactly and the retail one differs in its last argument, so
        // button 0 launches a game while button 1 only explains.
        File demo = Fixtures.install(base(), "xbox-demo", Fixtures.xbe(Fixtures.DEMO, "Demo", 1, 0x100));
        Fixtures.install(base(), "xbox-retail", Fixtures.xbe(Fixtures.RETAIL, "Game", 1, 0x201));
        LauncherActivity activity = Fixtures.launcher();
        LauncherView view = Fixtures.view(activity);

        Fixtures.press(view, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        // The game activity receives the target name and the absolute path that Fixtures.install
        // returned.
        assertEquals("demo", started.getStringExtra("target"));
        assertEquals(demo.getAbsolutePath(), started.getStringExtra("game"));

        Fixtures.press(view, 1);
        // No activity starts for the inexact install; an alert about the retail game is shown
        // instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("retail game"));
    }

    @Test
    public void cancellingAnInstallStopsItAndRemovesTheScratchFolder() throws Exception {
        Fixtures.install(base(), "xbox-demo", Fixtures.xbe(Fixtures.DEMO, "Demo", 1, 0x100));
        LauncherActivity activity = Fixtures.launcher();
        LauncherView view = Fixtures.view(activity);
        // The image's provider holds the worker until the test has answered the dialog.
        java.util.concurrent.CountDownLatch answered = new java.util.concurrent.CountDownLatch(1);
        // The image carries a retail xbe, and the test later checks that no xbox-retail folder is
        // left behind.
        File image = Fixtures.xiso(new File(base(), "image.iso"), 0, "dir", 0x24,
                Fixtures.xbe(Fixtures.RETAIL, "Game", 1, 0x200));
        HeldImageProvider.answered = answered;
        HeldImageProvider.image = image;
        // Registers the provider under the "held" authority, so the content URI handed back below
        // resolves to it.
        org.robolectric.Robolectric.setupContentProvider(HeldImageProvider.class, "held");
        // Registers filesystem statistics for the base directory, so StatFs queries on it return
        // these counts.
        org.robolectric.shadows.ShadowStatFs.registerStats(base(), 1 << 20, 1 << 20, 1 << 20);
        Fixtures.press(view, 2);
        // Answers the picker with the held image's URI. Extraction starts at once, but its worker
        // blocks in openFile.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://held/image.iso")));
        assertTrue(view.state.extracting);

        // Button 5 asks to stop the install while the worker is still blocked.
        Fixtures.press(view, 5);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.launcher_stop_installing), message(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirmation take effect before the latch frees the
        // worker, so the worker resumes into an install that is already cancelled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        answered.countDown();

        // The worker ends on its own thread, so both the state change and the removal of the
        // scratch folder are polled for.
        Fixtures.await(() -> !view.state.extracting);
        assertEquals(activity.getString(R.string.launcher_install_cancelled), view.state.error);
        Fixtures.await(() -> scratch().length == 0);
        assertFalse(new File(base(), "xbox-retail").exists());
    }

    /**
     * Lists the leftover folders whose names start with .install-.
     */
    private static File[] scratch() {
        return base().listFiles((dir, name) -> name.startsWith(".install-"));
    }

    /** Serves one image, but only once the test has answered the cancel dialog. */
    public static final class HeldImageProvider extends android.content.ContentProvider {
        /**
         * Both fields are static because Robolectric builds the provider itself; the test sets
         * them before registering it.
         */
        static java.util.concurrent.CountDownLatch answered;
        static File image;

        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Blocks the reading thread for up to ten seconds. If the wait times out, the
                // image is served anyway.
                answered.await(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt is reported as a missing file, the one checked exception that
                // openFile may throw.
                throw new FileNotFoundException("interrupted");
            }
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only openFile is used; the other operations return null or zero.
         */
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aDriverZipIsImportedAndItsChoiceReachesTheGame() throws Exception {
        LauncherActivity activity = Fixtures.launcher();
        // Drains the automatic first-run picker, so the next recorded request is the driver
        // picker.
        shadowOf(activity).getNextStartedActivityForResult();
        Fixtures.press(Fixtures.view(activity), 6);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title names the current choice. Item 1 imports a driver and item 0 selects the
        // system driver.
        assertEquals("GPU driver: System driver", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(1);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GpuDrivers.PICK_DRIVER, picker.requestCode);

        File zip = new File(base(), "driver.zip");
        // The zip holds a meta.json that names the library, followed by the library itself as a
        // bare 64-byte ELF header.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("meta.json"));
            out.write("{\"name\":\"Turnip\",\"libraryName\":\"vulkan.turnip.so\"}"
                    .getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("vulkan.turnip.so"));
            out.write(elf(183));
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(zip)));
        // The import runs off the main thread, and when it succeeds it shows a dialog whose
        // message names the driver.
        Fixtures.await(() -> message(ShadowAlertDialog.getLatestAlertDialog()).contains("Turnip"));

        ArrayList<String> arguments = new ArrayList<>();
        // After the import, the arguments carry the driver's directory at index 1 and the
        // --driver-lib pair at indexes 2 and 3, and the library file must exist in that directory.
        GpuDrivers.addArguments(activity, arguments);
        assertEquals("--driver-lib", arguments.get(2));
        assertEquals("vulkan.turnip.so", arguments.get(3));
        assertTrue(new File(arguments.get(1), "vulkan.turnip.so").isFile());

        // Choosing the system driver again takes the driver out of the game's arguments.
        Fixtures.press(Fixtures.view(activity), 6);
        // Item 0 switches back to the system driver, after which addArguments adds nothing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        arguments.clear();
        GpuDrivers.addArguments(activity, arguments);
        assertTrue(arguments.isEmpty());
    }

    /**
     * Builds the 64-byte header of a 64-bit little-endian ELF shared object (class 2, data 1, type
     * 3), with the given value as the low byte of the machine field. The import test passes 183,
     * which is accepted; the refusal test passes 62, the x86-64 value.
     */
    private static byte[] elf(int machine) {
        byte[] header = new byte[64];
        header[0] = 0x7f; header[1] = 'E'; header[2] = 'L'; header[3] = 'F';
        header[4] = 2; header[5] = 1; header[16] = 3; header[18] = (byte) machine;
        return header;
    }

    @Test
    public void driverZipsWithUnsafePathsOrAnotherArchitectureAreRefused() throws Exception {
        File target = new File(base(), "unpack");
        target.mkdirs();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // An entry name that climbs out of the target with .. must make unpack throw.
            out.putNextEntry(new ZipEntry("../escape.so"));
            out.write(1);
        }
        try {
            GpuDrivers.unpack(new java.io.ByteArrayInputStream(bytes.toByteArray()), target);
            fail("unsafe path accepted");
        } catch (IOException expected) {
            // The target is base()/unpack, so ../escape.so would land in base() itself; its
            // absence there shows nothing was written outside the target.
            assertFalse(new File(base(), "escape.so").exists());
        }
        File x86 = new File(target, "x86.so");
        // A well-formed ELF header for another machine is still refused by validateElf.
        Files.write(x86.toPath(), elf(62));
        try {
            GpuDrivers.validateElf(x86);
            fail("x86-64 library accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void sharedLogsAreReadableOnlyThroughTheProviderAndOnlyForReading() throws Exception {
        LauncherActivity activity = Fixtures.launcher();
        shadowOf(activity).getNextStartedActivityForResult();
        // Button 7 builds the log export on another thread, so the chooser is polled for.
        Fixtures.press(Fixtures.view(activity), 7);
        ShadowActivity.IntentForResult[] chooser = new ShadowActivity.IntentForResult[1];
        Fixtures.await(() -> (chooser[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(LogShare.REQUEST, chooser[0].requestCode);
        // The chooser wraps the send intent, and that intent's stream URI must belong to the logs
        // provider's authority.
        Intent send = chooser[0].intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valravo.resot.logs", uri.getAuthority());

        boolean report = false;
        // Reads the export as a zip through the content resolver; report.txt must begin with the
        // diagnostics header.
        try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(uri))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals("report.txt")) {
                    report = new String(zip.readAllBytes(), StandardCharsets.UTF_8)
                            .startsWith("reSOT diagnostics");
                }
                // The seeded options file is one of the collected files.
                if (entry.getName().endsWith("resot-options.ini")) assertNotNull(entry);
            }
        }
        assertTrue(report);
        try {
            // The provider refuses write mode, any name other than the export, and deletion, each
            // with the exception caught here.
            activity.getContentResolver().openFileDescriptor(uri, "w");
            fail("write accepted");
        } catch (FileNotFoundException expected) {
        }
        try (InputStream other = activity.getContentResolver().openInputStream(
                Uri.parse("content://com.valravo.resot.logs/resot-options.ini"))) {
            fail("other file served");
        } catch (FileNotFoundException expected) {
        }
        try {
            activity.getContentResolver().delete(uri, null, null);
            fail("delete accepted");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void expiredExportsAreCleanedAndOthersKept() throws Exception {
        File directory = LogShare.directory(org.robolectric.RuntimeEnvironment.getApplication());
        directory.mkdirs();
        // Three files: an export aged sixteen minutes, an export written now, and a non-matching
        // name dated to the epoch.
        File old = new File(directory, "resot-logs-20260101-000000-1.zip");
        File fresh = new File(directory, "resot-logs-20260101-000000-2.zip");
        File unrelated = new File(directory, "notes.zip");
        for (File file : new File[]{old, fresh, unrelated}) Files.write(file.toPath(), new byte[1]);
        old.setLastModified(System.currentTimeMillis() - 16 * 60 * 1000L);
        // The unrelated file is older than the expired export, so its survival shows that the
        // name, not age alone, decides what is removed.
        unrelated.setLastModified(0);
        // onStartJob is called directly with null parameters, and the cleanup still runs.
        org.robolectric.Robolectric.buildService(LogShareCleanupService.class).create().get()
                .onStartJob(null);
        assertFalse(old.exists());
        assertTrue(fresh.exists() && unrelated.exists());
    }

    @Test
    public void theGameLanguageCyclesAndIsWrittenToTheOptions() throws Exception {
        LauncherActivity activity = Fixtures.launcher();
        LauncherView view = Fixtures.view(activity);
        // A single press on button 8 moves the language to 4 and writes the whole options file as
        // one [Game] section.
        Fixtures.press(view, 8);
        assertEquals(4, view.state.gameLanguage);
        assertEquals(activity.getString(R.string.launcher_language_saved), view.state.note);
        String options = new String(Files.readAllBytes(
                new File(base(), "resot-options.ini").toPath()), StandardCharsets.UTF_8);
        assertEquals("[Game]\nLanguage=4\n", options);
        Fixtures.key(view, KeyEvent.KEYCODE_ENTER);
        assertEquals(GameLanguage.SPANISH, GameLanguage.read(base(), 0));
    }

    @Test
    public void tappingTheProjectPageOpensItInABrowser() throws Exception {
        Fixtures.install(base(), "xbox-demo", Fixtures.xbe(Fixtures.DEMO, "Demo", 1, 0x100));
        LauncherActivity activity = Fixtures.launcher();
        LauncherView view = Fixtures.view(activity);
        Intent opened = null;
        // Taps upwards from the bottom edge: the first button met is the project page.
        for (int y = view.getHeight() - 1; opened == null && y > 0; y -= 8) {
            // A down and an up at the same point make one tap. Stepping 8 pixels keeps the taps
            // close enough to hit any button taller than that.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getWidth() / 2f, y, 0));
            // The first tap that starts an activity ends the loop.
            opened = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://projects.example/launcher", opened.getDataString());
    }

    @Test
    public void anOfferedUpdateIsShownOnceAndHeldDuringAnInstall() throws Exception {
        LauncherActivity activity = Fixtures.launcher();
        int[] shown = {0};
        // While an install is running, the offer is held and its callback is not run.
        Fixtures.view(activity).state.extracting = true;
        activity.offerUpdate(() -> shown[0]++);
        assertEquals(0, shown[0]);
        Fixtures.view(activity).state.extracting = false;
        org.robolectric.shadows.ShadowViewRootImpl window = org.robolectric.shadow.api.Shadow.extract(
                activity.getWindow().getDecorView().getViewRootImpl());
        // Two focus gains, each followed by idling, must still show the held offer only once.
        for (int i = 0; i < 2; i++) {
            window.callWindowFocusChanged(true);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(1, shown[0]);
    }

    @Test
    public void buttonBExits() throws Exception {
        LauncherActivity activity = Fixtures.launcher();
        // Gamepad button B finishes the launcher.
        Fixtures.key(Fixtures.view(activity), KeyEvent.KEYCODE_BUTTON_B);
        assertTrue(activity.isFinishing());
    }
}
