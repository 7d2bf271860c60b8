/*
 * Lists game installs found under the app's base folder, installs new ones from a picked disc
 * image, and starts GameActivity for a chosen install. refresh() scans candidate folders with
 * Native.identify, keeps the best match for each of the two kinds, and writes the result into
 * view.state for LauncherView to draw. An install extracts on a worker thread into a dot-prefixed
 * scratch folder under base, posts progress through the main-looper handler, then identifies the
 * tree and renames it into the kind's folder. view.state is changed only on the UI thread; the
 * worker reaches it through ui.post, and it reads the user's cancel choice through the volatile
 * cancelRequested flag. Launcher setup waits for the AppIntegrity callback, so base and view stay
 * null until it runs.
 */
package com.valravo.resot;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.apkvision.port135106.Entry;

/**
 * Launcher screen.
 *
 * <p>It lists installed game folders, extracts a picked disc image into app
 * storage in the background, and starts the game activity only once the
 * revision has been identified.
 */
public final class LauncherActivity extends Activity implements LauncherView.Listener {
    /**
     * Request code that tells the disc-image picker's result apart from LogShare.REQUEST and
     * GpuDrivers.PICK_DRIVER in onActivityResult.
     */
    private static final int PICK_ISO = 1;

    /**
     * Opened with ACTION_VIEW by menu item 3; if no app can open it, the exception is swallowed.
     */
    private static final String GITHUB_URL = "https://projects.example/launcher";

    /** Revision ids reported by {@code Native.identify}, and the default folder for each. */
    private static final String[] KIND = {"demo", "retail"};
    /**
     * FOLDER[i] is where an install of kind KIND[i] is moved to, and refresh checks it before any
     * other folder; index 0 is demo and index 1 is retail throughout.
     */
    private static final String[] FOLDER = {"xbox-demo", "xbox-retail"};

    /**
     * Lets the extraction thread hand progress and its final result to the UI thread, where
     * view.state is otherwise read and written.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private LauncherView view;
    private LogShare logShare;
    /**
     * App-specific external storage, or internal storage when that is unavailable; it holds the
     * installs, the scratch and discarded folders, and the saved game language.
     */
    private java.io.File base;

    private Thread worker;
    /**
     * Scratch folder of the install in progress; finished() reads it to know which tree to
     * identify and adopt.
     */
    private java.io.File extracting;
    /**
     * Set by the cancel dialog on the UI thread and read by the worker's progress callback, hence
     * volatile.
     */
    private volatile boolean cancelRequested;

    /**
     * Makes the picker open by itself at most once per activity instance; it is carried across
     * recreation in the "asked" bundle entry.
     */
    private boolean askedForIso;
    /**
     * Update dialog waiting until showPendingUpdate finds the window focused and no install
     * running.
     */
    private Runnable pendingUpdate;

    @Override
    protected void onCreate(android.os.Bundle saved) {
        super.onCreate(saved);
        Entry.show(this);
        // Setup runs only through the callback given to AppIntegrity.check; until it does, view is
        // null, which is why onResume checks it.
        AppIntegrity.check(this, () -> initializeLauncher(saved));
    }

    private void initializeLauncher(android.os.Bundle saved) {
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        // getExternalFilesDir returns null when shared storage is not available, so internal
        // storage is used instead.
        base = getExternalFilesDir(null);
        if (base == null) {
            base = getFilesDir();
        }
        DefaultOptions.ensure(this);

        view = new LauncherView(this, this);
        // Read before the first refresh so the view shows the stored language; English when
        // nothing is stored.
        view.state.gameLanguage = GameLanguage.read(base, GameLanguage.ENGLISH);
        logShare = new LogShare(this);
        setContentView(view);
        view.requestFocus();

        immersive();

        // Restoring the flag keeps a recreated activity, for example after rotation, from opening
        // the picker a second time.
        if (saved != null) {
            askedForIso = saved.getBoolean("asked", false);
        }

        // First scan, which may open the picker; the later onResume scan will not open it again,
        // since askedForIso is then true.
        resumeLauncher();
        UpdateCheck.start(this);
    }

    void offerUpdate(Runnable dialog) {
        pendingUpdate = dialog;
        showPendingUpdate();
    }

    private void showPendingUpdate() {
        // Each early return leaves pendingUpdate set, so a later focus gain retries the dialog
        // instead of losing it.
        if (pendingUpdate == null || view == null || !hasWindowFocus()
                || view.state.extracting || isFinishing() || isDestroyed()) {
            return;
        }
        Runnable dialog = pendingUpdate;
        // Cleared before running so a later focus change does not show the same dialog again.
        pendingUpdate = null;
        dialog.run();
    }

    private void immersive() {
        // API 30 and later hide the bars through WindowInsetsController; older releases use the
        // system UI visibility flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Reapplied on every focus gain, because dialogs and other windows can leave the system
        // bars visible.
        if (focus) {
            immersive();
        }
        // Focus returning is also when a deferred update dialog is allowed to appear.
        if (focus) {
            showPendingUpdate();
        }
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("asked", askedForIso);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (view != null) {
            resumeLauncher();
        }
    }

    private void resumeLauncher() {
        if (logShare != null) {
            logShare.resume();
        }
        refresh();
        // Opens the picker only when neither kind is installed and nothing is extracting; on a
        // first launch with an empty base the picker opens and askedForIso turns true, so
        // returning from the picker does not reopen it.
        if (!askedForIso && !view.state.extracting
                && !view.state.installed[0] && !view.state.installed[1]) {
            askedForIso = true;
            pickIso();
        }
    }

    @Override
    protected void onPause() {
        if (logShare != null) {
            logShare.pause();
        }
        super.onPause();
    }

    // -- Installs on disk ----------------------------------------------------

    private void consider(java.io.File dir,
                          String[][] installedIdent, java.io.File[] installedDir) {
        if (!dir.isDirectory() || dir.getName().startsWith(".")) {
            return; // the dot-folders are our own staging and archive areas
        }
        // Result entries as read here: [0] kind id, [1] "1" for an exactly identified build, [2] a
        // description line, [3] a note that may be empty.
        String[] ident = Native.identify(dir.getAbsolutePath());
        // Any id other than the two in KIND gives -1, and such a folder only contributes its note.
        int kind = KIND[0].equals(ident[0]) ? 0 : KIND[1].equals(ident[0]) ? 1 : -1;
        if (kind < 0) {
            // Only the first note of a scan is kept, so later folders cannot overwrite it.
            if (!ident[3].isEmpty() && view.state.note.isEmpty()) {
                view.state.note = localizedNativeNote(ident[3]);
            }
            return;
        }
        boolean exact = "1".equals(ident[1]);
        String[] held = installedIdent[kind];
        // The first folder of a kind is kept unless a later one is exact and the held one is not.
        // Example: an inexact xbox-retail, then an exact retail folder "games2", so games2 wins; a
        // further exact one does not replace it.
        if (held == null || (!"1".equals(held[1]) && exact)) {
            installedIdent[kind] = ident;
            installedDir[kind] = dir;
        }
    }

    private void refresh() {
        // Best identification and folder per kind, filled in by consider.
        String[][] ident = new String[2][];
        java.io.File[] dir = new java.io.File[2];

        LauncherView.State state = view.state;
        // Cleared so a note from an earlier scan does not stay on screen.
        state.note = "";

        consider(new java.io.File(base, FOLDER[0]), ident, dir);
        consider(new java.io.File(base, FOLDER[1]), ident, dir);

        // Any folder directly under the base folder may hold an install.
        java.io.File[] found = base.listFiles();
        if (found != null) {
            for (java.io.File hit : found) {
                consider(hit, ident, dir);
            }
        }

        for (int i = 0; i < 2; ++i) {
            state.installed[i] = ident[i] != null;
            // Tested with installed first so ident[i][1] is never read from a null entry.
            state.exact[i] = state.installed[i] && "1".equals(ident[i][1]);
            state.line[i] = state.installed[i]
                    ? localizedInstallLine(i, state.exact[i], ident[i][2])
                    : "";
            state.dir[i] = state.installed[i] ? dir[i].getAbsolutePath() : "";
            // A note tied to an installed build is used only when no earlier note exists.
            if (state.installed[i] && !ident[i][3].isEmpty() && state.note.isEmpty()) {
                state.note = localizedNativeNote(ident[i][3]);
            }
        }

        // Nothing found: tell the user where the game files belong.
        if (!state.installed[0] && !state.installed[1] && state.note.isEmpty()) {
            // The message shows the full demo path but only the retail folder name.
            state.note = getString(R.string.launcher_no_game_files,
                    new java.io.File(base, FOLDER[0]).getAbsolutePath(), FOLDER[1]);
        }

        view.refresh();
    }

    private String localizedInstallLine(int kind, boolean exact,
                                        String nativeLine) {
        // Native description text is mapped to string resources by matching it. This exact-match
        // case comes before the exact flag, so it takes priority; text that matches nothing falls
        // through to the generic revision line.
        if ("PAL retail (EU)".equals(nativeLine)) {
            return getString(R.string.launcher_retail_eu);
        }
        if (exact) {
            return getString(kind == 0
                    ? R.string.launcher_demo_exact
                    : R.string.launcher_retail_exact);
        }
        if (kind == 0 && nativeLine.contains("recognised")) {
            return getString(R.string.launcher_demo_files);
        }
        if (kind == 1 && nativeLine.contains("recognised")) {
            return getString(R.string.launcher_retail_files);
        }
        return getString(kind == 0
                ? R.string.launcher_demo_revision
                : R.string.launcher_retail_revision);
    }

    /**
     * Matched by prefix; a note that matches no prefix is shown unchanged.
     */
    private String localizedNativeNote(String nativeNote) {
        if (nativeNote.startsWith("A default.xbe here is not the build")) {
            return getString(R.string.launcher_unsupported_xbe_note);
        }
        if (nativeNote.startsWith("A folder holds a default.xbe")) {
            return getString(R.string.launcher_non_game_xbe_note);
        }
        if (nativeNote.startsWith("default.xbe is missing")) {
            return getString(R.string.launcher_missing_xbe_note);
        }
        if (nativeNote.startsWith("Game files found but not identified")) {
            return getString(R.string.launcher_unidentified_game_note);
        }
        return nativeNote;
    }

    // -- Actions -------------------------------------------------------------

    @Override
    public void onActivate(int item) {
        switch (item) {
            case 0:
                start(0);
                break;
            case 1:
                start(1);
                break;
            case 2:
                pickIso();
                break;
            case 3:
                try {
                    startActivity(new android.content.Intent(
                            android.content.Intent.ACTION_VIEW, android.net.Uri.parse(GITHUB_URL)));
                } catch (android.content.ActivityNotFoundException ignored) {
                }
                break;
            case 4:
                // During an install, the quit item asks to cancel instead of closing the launcher.
                if (view.state.extracting) {
                    cancelInstall();
                } else {
                    finish();
                }
                break;
            case 5:
                cancelInstall();
                break;
            case 6:
                GpuDrivers.show(this);
                break;
            case 7:
                logShare.share();
                break;
            case 8: {
                // State changes only after the write succeeds, so the view never shows a language
                // that was not saved.
                int next = GameLanguage.next(view.state.gameLanguage);
                if (GameLanguage.write(base, next)) {
                    view.state.gameLanguage = next;
                    view.state.error = "";
                    view.state.note = getString(R.string.launcher_language_saved);
                } else {
                    view.state.error = getString(R.string.launcher_language_save_failed);
                }
                view.invalidate();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back during an install asks to cancel it instead of leaving.
        if (view != null && view.state.extracting) {
            cancelInstall();
            return;
        }
        super.onBackPressed();
    }

    private void start(int kind) {
        LauncherView.State state = view.state;
        if (!state.installed[kind]) {
            return;
        }
        // An inexact build gets a dialog naming its kind and folder and is not launched.
        if (!state.exact[kind]) {
            // Only an exactly identified build is launched.
            new android.app.AlertDialog.Builder(this)
                    .setTitle("reSOT")
                    .setMessage(getString(R.string.launcher_bad_xbe,
                            getString(kind == 0
                                    ? R.string.launcher_demo
                                    : R.string.launcher_retail),
                            state.dir[kind]))
                    .setPositiveButton(R.string.launcher_ok, null)
                    .show();
            return;
        }
        android.content.Intent intent = new android.content.Intent(this, GameActivity.class);
        // GameActivity receives the kind id string and the install folder.
        intent.putExtra(GameActivity.EXTRA_TARGET, KIND[kind]);
        intent.putExtra(GameActivity.EXTRA_GAME_DIR, state.dir[kind]);
        startActivity(intent);
    }

    private void pickIso() {
        // Ignored while an install runs, since a second one would reuse the extracting and worker
        // fields.
        if (view.state.extracting) {
            return;
        }
        android.content.Intent intent =
                new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(android.content.Intent.EXTRA_MIME_TYPES, new String[]{
                "application/x-iso9660-image", "application/octet-stream",
                "application/x-xbox-iso", "*/*"});
        try {
            startActivityForResult(intent, PICK_ISO);
        } catch (android.content.ActivityNotFoundException e) {
            // Reached when no app handles ACTION_OPEN_DOCUMENT.
            view.state.error = getString(R.string.launcher_no_file_picker);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, android.content.Intent data) {
        super.onActivityResult(request, result, data);
        // Results go to the log share first, then the driver picker, then the disc-image picker;
        // cancelled or empty picks are dropped.
        if (request == LogShare.REQUEST) {
            logShare.result();
            return;
        }
        if (request == GpuDrivers.PICK_DRIVER && result == RESULT_OK && data != null
                && data.getData() != null) {
            GpuDrivers.install(this, data.getData());
            return;
        }
        if (request != PICK_ISO || result != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        beginInstall(data.getData());
    }

    private String displayName(android.net.Uri uri) {
        // Asks the provider for the display name; a failed query, a null cursor or an empty cursor
        // all fall back to the URI's last path segment.
        try (android.database.Cursor cursor = getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        return uri.getLastPathSegment();
    }

    // -- Extraction ----------------------------------------------------------

    private void beginInstall(android.net.Uri uri) {
        LauncherView.State state = view.state;

        // Extract under the base folder so adopting the result is a rename
        // rather than another copy.
        extracting = new java.io.File(base, ".install-" + System.currentTimeMillis());
        cancelRequested = false;
        state.extracting = true;
        state.isoName = displayName(uri);
        state.status = "";
        state.error = "";
        state.total = 0;
        state.done = 0;
        // State is reset and drawn before the worker starts, so the view is in install mode before
        // the first progress post.
        view.refresh();

        // The lambda captures this local, so the worker keeps this folder even if the field
        // changes.
        java.io.File scratch = extracting;
        worker = new Thread(() -> extract(uri, scratch), "resot-extract-iso");
        worker.start();
    }

    /**
     * Runs on the worker thread and touches view.state only through ui.post; the outcome is
     * collected in locals and reported in one post at the end.
     */
    private void extract(android.net.Uri uri, java.io.File scratch) {
        boolean cancelled = false;
        boolean ok = true;
        String error = "";
        try (android.os.ParcelFileDescriptor in =
                     getContentResolver().openFileDescriptor(uri, "r")) {
            if (in == null) {
                // openFileDescriptor may return null, which is turned into an ordinary I/O
                // failure.
                throw new java.io.IOException("the file cannot be opened");
            }
            try (java.io.FileInputStream stream =
                         new java.io.FileInputStream(in.getFileDescriptor())) {
                java.nio.channels.FileChannel channel = stream.getChannel();

                long total = XisoExtractor.totalBytes(channel);
                ui.post(() -> view.state.total = total);

                // Check free space (image size plus 64 MiB headroom) before extracting.
                base.mkdirs();
                android.os.StatFs fs = new android.os.StatFs(base.getPath());
                // Needs total plus 64L << 20 = 67,108,864 bytes free; a 7 GiB image needs 7 GiB
                // plus 64 MiB. The message gives the size in GiB as total / 1024³.
                if (fs.getAvailableBytes() < total + (64L << 20)) {
                    throw new XisoExtractor.ExtractException(getString(
                            R.string.launcher_not_enough_storage,
                            total / (1024d * 1024d * 1024d)));
                }

                // Array so the progress lambda can update the time of the last post.
                long[] lastPost = {0};
                XisoExtractor.extractAll(channel, scratch,
                        (status, done, count) -> {
                            long now = android.os.SystemClock.uptimeMillis();
                            // Posts at most once every 100 ms, but always when done equals count
                            // so the bar reaches the end. Throttled or not, each call returns
                            // !cancelRequested to the extractor.
                            if (now - lastPost[0] < 100 && done != count) {
                                return !cancelRequested;
                            }
                            lastPost[0] = now;
                            ui.post(() -> {
                                view.state.done = done;
                                view.state.total = count;
                                view.state.status = status;
                            });
                            return !cancelRequested;
                        });
            }
        } catch (XisoExtractor.Cancelled e) {
            cancelled = true;
        } catch (SecurityException | java.io.IOException e) {
            ok = false;
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        // Copied into effectively final locals so the UI lambda can capture them.
        boolean wasCancelled = cancelled;
        boolean finished = ok;
        String reason = error;
        ui.post(() -> {
            // Cancelling discards the scratch folder, rescans, and reports the cancellation as the
            // error line.
            if (wasCancelled) {
                view.state.extracting = false;
                deleteLater(scratch);
                refresh();
                view.state.error = getString(R.string.launcher_install_cancelled);
                return;
            }
            finished(finished, reason);
        });
    }

    private void cancelInstall() {
        if (!view.state.extracting) {
            return;
        }
        // Yes only sets the flag; the worker stops at its next progress callback, and the launcher
        // stays in install mode until the worker posts its result.
        new android.app.AlertDialog.Builder(this)
                .setTitle("reSOT")
                .setMessage(getString(R.string.launcher_stop_installing))
                .setPositiveButton(R.string.launcher_yes, (dialog, which) -> cancelRequested = true)
                .setNegativeButton(R.string.launcher_no, null)
                .show();
    }

    private void finished(boolean ok, String error) {
        LauncherView.State state = view.state;
        // Taken before any exit path so each one deletes or adopts the same folder.
        java.io.File scratch = extracting;
        // Cleared first so every path below leaves the launcher idle.
        state.extracting = false;

        if (!ok) {
            deleteLater(scratch);
            refresh();
            state.error = getString(R.string.launcher_install_failed,
                    error.isEmpty() ? getString(R.string.launcher_extractor_failed) : error);
            return;
        }

        // Identify the extracted tree by its content, not by the file name.
        String[] ident = Native.identify(scratch.getAbsolutePath());
        int kind = KIND[0].equals(ident[0]) ? 0 : KIND[1].equals(ident[0]) ? 1 : -1;
        if (kind < 0) {
            deleteLater(scratch);
            refresh();
            state.error = getString(R.string.launcher_unsupported_disc);
            return;
        }

        java.io.File target = new java.io.File(base, FOLDER[kind]);
        // An existing install triggers a dialog that cannot be dismissed without choosing replace
        // or keep.
        if (target.exists()) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("reSOT")
                    .setMessage(getString(R.string.launcher_already_installed,
                            getString(kind == 0
                                    ? R.string.launcher_demo
                                    : R.string.launcher_retail),
                            target.getAbsolutePath()))
                    .setPositiveButton(R.string.launcher_replace, (dialog, which) -> {
                        // The old install is moved aside under a dot name, which scans skip, and
                        // deleted in the background; if that move fails, adopt still attempts the
                        // rename.
                        java.io.File old = new java.io.File(base, ".old-" + System.currentTimeMillis());
                        if (target.renameTo(old)) {
                            deleteLater(old);
                        }
                        adopt(scratch, target);
                    })
                    .setNegativeButton(R.string.launcher_keep, (dialog, which) -> {
                        deleteLater(scratch);
                        refresh();
                    })
                    .setCancelable(false)
                    .show();
            return;
        }
        adopt(scratch, target);
    }

    private void adopt(java.io.File scratch, java.io.File target) {
        // Moving is a rename, so on failure the scratch tree is removed and the error names the
        // target path.
        if (!scratch.renameTo(target)) {
            deleteLater(scratch);
            refresh();
            view.state.error = getString(R.string.launcher_move_failed, target.getAbsolutePath());
            return;
        }
        refresh();
        // Clears any error left by an earlier attempt once the install is in place.
        view.state.error = "";
    }

    private static void deleteLater(java.io.File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        // Deletes on its own thread so a large tree does not hold up the UI.
        new Thread(() -> deleteTree(dir), "resot-delete").start();
    }

    /**
     * Depth first, because File.delete fails on a directory that is not empty; failed deletions
     * are ignored.
     */
    private static void deleteTree(java.io.File node) {
        java.io.File[] children = node.isDirectory() ? node.listFiles() : null;
        if (children != null) {
            for (java.io.File child : children) {
                deleteTree(child);
            }
        }
        node.delete();
    }

    @Override
    protected void attachBaseContext(android.content.Context newBase) {
        android.content.res.Configuration configuration =
                new android.content.res.Configuration(newBase.getResources().getConfiguration());
        // Forces English resources whatever the device locale, so every getString in this activity
        // resolves to the English strings.
        configuration.setLocale(java.util.Locale.ENGLISH);
        super.attachBaseContext(newBase.createConfigurationContext(configuration));
    }
}
