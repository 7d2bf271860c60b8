/*
 * Collects diagnostics into a zip archive off the main thread and hands it to the system share
 * sheet, while limiting how long exports stay on disk. share() writes a device report, a logcat
 * dump and recent process-exit records into a scratch workspace. It passes these, with the app's
 * file roots, to DiagnosticArchive, then sends a content URI for the archive through a chooser on
 * the main thread. resume(), pause() and result() follow the activity lifecycle and arm a 30
 * second timer that clears exports while the activity is in front and nothing is being built. A
 * JobScheduler job gives a separate time-based sweep of the same folder.
 */
package com.valravo.resot;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class LogShare {
    /**
     * Request code for the share chooser started with startActivityForResult.
     */
    static final int REQUEST = 3;

    private final Activity activity;

    /**
     * Bound to the main looper, so the cleanup timer runs on the same thread that reads and writes
     * resumed and preparing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Clears exports only while the activity is resumed and no archive is in progress, so a file
     * being built is not removed under the worker.
     */
    private final Runnable cleanup = () -> {
        if (this.resumed && !this.preparing) {
            clearExports();
        }
    };
    /**
     * Both flags are touched only on the main thread; the worker resets preparing through
     * runOnUiThread.
     */
    private boolean resumed;
    private boolean preparing;

    LogShare(Activity activity) {
        this.activity = activity;
    }

    /**
     * Cache subfolder that holds archives and their scratch workspaces; share() creates it on
     * demand and pruning works on it.
     */
    static File directory(Context context) {
        return new File(context.getCacheDir(), "log-share");
    }

    static boolean exportName(String name) {
        return DiagnosticExports.exportName(name);
    }

    /**
     * Restarts the 30 second timer from now. Removing first avoids two pending cleanups when
     * resume is called repeatedly.
     */
    void resume() {
        resumed = true;
        handler.removeCallbacks(cleanup);
        handler.postDelayed(cleanup, 30_000);
    }

    /**
     * Cancels the timer so exports are not cleared while another app, such as the share target, is
     * in front.
     */
    void pause() {
        resumed = false;
        handler.removeCallbacks(cleanup);
    }

    /**
     * Re-arms the timer after the chooser returns, but only when resumed; otherwise the next
     * resume() arms it.
     */
    void result() {
        if (resumed) {
            resume();
        }
    }

    /**
     * Ignores repeated calls while an archive is in progress. The pending cleanup is cancelled so
     * the timer cannot prune the folder while the worker writes into it.
     */
    void share() {
        if (preparing) {
            return;
        }
        preparing = true;
        handler.removeCallbacks(cleanup);
        Toast.makeText(activity, activity.getString(R.string.launcher_prepare_logs),
                Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            File archive = null;
            File workspace = null;
            try {
                File directory = directory(activity);
                // isDirectory is checked first so an existing folder does not count as a mkdirs
                // failure.
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot create temporary diagnostics folder");
                }
                String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                        .format(new Date());
                // createTempFile adds a unique part after the time stamp, so two shares in the
                // same second get distinct names; the workspace is named after the archive, so it
                // is unique too.
                archive = File.createTempFile("resot-logs-" + stamp + "-", ".zip", directory);
                workspace = new File(directory, archive.getName() + "-collect");
                if (!workspace.mkdir()) {
                    throw new IOException("Cannot create diagnostic workspace");
                }
                // Scheduled before collection starts so that, if the process dies mid-build, a
                // later sweep still runs over this folder.
                LogShareCleanupService.schedule(activity);
                // The report starts with the device details. logcat() and exits() append their own
                // problems here instead of throwing, so only an exception from deviceInfo or from
                // building the archive reaches the catch below.
                StringBuilder collectionErrors = new StringBuilder(deviceInfo());
                // Keeps logcat ahead of exit traces in iteration order; keys are names such as
                // android/logcat.txt, and values are workspace files.
                LinkedHashMap<String, File> logs = new LinkedHashMap<>();
                logcat(workspace, logs, collectionErrors);
                exits(workspace, logs, collectionErrors);
                // getExternalFilesDir can return null when shared storage is unavailable; the
                // array is passed on as is.
                File[] roots = {
                        activity.getExternalFilesDir(null),
                        activity.getFilesDir()
                };
                DiagnosticArchive.create(archive, roots, logs, collectionErrors.toString());

                File ready = archive;
                activity.runOnUiThread(() -> {
                    // The worker has finished once this runs, so preparing is cleared before any
                    // early return.
                    preparing = false;
                    // With the activity gone, nothing can show the share sheet, so the archive is
                    // deleted instead of left in cache.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        ready.delete();
                        return;
                    }
                    // content URI with authority package name plus .logs, and the archive's file
                    // name as its only path segment.
                    Uri uri = new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_CONTENT)
                            .authority(activity.getPackageName() + ".logs")
                            .appendPath(ready.getName())
                            .build();
                    Intent send = new Intent(Intent.ACTION_SEND)
                            .setType("application/zip")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .putExtra(Intent.EXTRA_SUBJECT,
                                    activity.getString(R.string.launcher_share_logs))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Adding the URI as ClipData lets the read grant carry to the app chosen in
                    // the chooser, not just the chooser; the grant flag is set on both intents for
                    // the same reason.
                    send.setClipData(ClipData.newRawUri("reSOT logs", uri));
                    Intent intent = Intent.createChooser(send,
                            activity.getString(R.string.launcher_share_title));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Scheduling again with the same job ID replaces the earlier job, so the 15
                    // minute window restarts when the archive is offered.
                    LogShareCleanupService.schedule(activity);
                    // The 30 second timer is not re-armed on this path; it restarts through
                    // result() or the next resume().
                    try {
                        activity.startActivityForResult(intent, REQUEST);
                    } catch (ActivityNotFoundException error) {
                        ready.delete();
                        error(activity.getString(R.string.launcher_no_share_app));
                    }
                });
            } catch (Exception error) {
                // Read here so the lambda gets a final value; it may be null.
                String message = error.getMessage();
                if (archive != null) {
                    archive.delete();
                }
                activity.runOnUiThread(() -> {
                    preparing = false;
                    error(activity.getString(R.string.launcher_logs_failed, message));
                    // No archive is being offered after a failure, so the cleanup timer is
                    // re-armed at once.
                    resume();
                });
            } finally {
                // Runs on success and failure alike. logcat() and exits() write only plain files
                // into the workspace, so those are deleted before the folder itself.
                if (workspace != null) {
                    File[] items = workspace.listFiles();
                    if (items != null) {
                        for (File item : items) {
                            item.delete();
                        }
                    }
                    workspace.delete();
                }
            }
        }, "reSOT-log-share").start();
    }

    private void error(String message) {
        // Skipped when the activity is finishing or destroyed, since no dialog can attach to it
        // then.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.launcher_share_title))
                    .setMessage(message)
                    .setPositiveButton(R.string.launcher_ok, null)
                    .show();
        }
    }

    private void clearExports() {
        // Passes the largest possible cutoff, where the background job passes the current time
        // minus its expiry.
        expireExports(activity, Long.MAX_VALUE);
    }

    static void expireExports(Context context, long cutoff) {
        DiagnosticExports.prune(directory(context), cutoff);
    }

    /**
     * Throws when the app's own package info cannot be read, which aborts the whole share.
     */
    private String deviceInfo() throws Exception {
        PackageManager manager = activity.getPackageManager();
        PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
        ActivityManager activityManager =
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Without the service, the memory fields stay zero in the report.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memory);
        }
        // Reads keys enabled and name from the gpu-driver preferences, reporting false and none
        // when unset.
        SharedPreferences driver =
                activity.getSharedPreferences("gpu-driver", Context.MODE_PRIVATE);
        StringBuilder output = new StringBuilder("reSOT diagnostics\n");
        output.append("Created: ").append(new Date()).append('\n');
        output.append("App: ").append(info.versionName).append(" (")
                .append(info.getLongVersionCode()).append(")\n");
        output.append("APK last update: ").append(info.lastUpdateTime).append('\n');
        output.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append('\n');
        output.append("Hardware: ").append(Build.HARDWARE).append(" / ").append(Build.BOARD)
                .append('\n');
        output.append("Android: ").append(Build.VERSION.RELEASE).append(" SDK ")
                .append(Build.VERSION.SDK_INT).append('\n');
        output.append("ABIs: ").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
        output.append("RAM total/available: ").append(memory.totalMem).append('/')
                .append(memory.availMem).append('\n');
        output.append("Custom driver enabled: ")
                .append(driver.getBoolean("enabled", false)).append('\n');
        output.append("Custom driver name: ").append(driver.getString("name", "none")).append('\n');
        // The SoC fields exist only from Android 12 (API 31).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            output.append("SoC: ").append(Build.SOC_MANUFACTURER).append(' ')
                    .append(Build.SOC_MODEL).append('\n');
        }
        // Streams the installed APK through SHA-256 in 64 KiB chunks so it is never held in memory
        // whole; any failure becomes a report line instead of an exception.
        try (InputStream apk = new FileInputStream(activity.getApplicationInfo().sourceDir)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = apk.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            output.append("Installed APK SHA-256: ");
            for (byte value : digest.digest()) {
                // value & 0xff removes sign extension, so a byte of -1 prints as ff; each byte
                // gives exactly two hex digits.
                output.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            output.append('\n');
        } catch (Exception error) {
            output.append("APK fingerprint unavailable: ").append(error).append('\n');
        }
        output.append("Both targets' current logs and up to two historical sessions per stream ");
        output.append("are included when present.\n");
        output.append("Missing files mean no retained diagnostics were available. ");
        output.append("Oversized files retain their beginning and end.\n");
        output.append("Game files, saves, driver binaries and shader caches are excluded. ");
        output.append("Log text may contain local file paths.\n");
        output.append("Logcat is limited to this app UID; Android may restrict available entries.\n");
        return output.toString();
    }

    /**
     * Dumps up to the last 2000 logcat lines for this app's UID, with thread and time columns,
     * into logcat.txt; stderr goes into the same file.
     */
    private void logcat(File workspace, Map<String, File> logs, StringBuilder errors) {
        Process process = null;
        try {
            File output = new File(workspace, "logcat.txt");
            process = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t", "2000",
                    "--uid=" + android.os.Process.myUid()).redirectErrorStream(true)
                    .redirectOutput(output).start();
            // Waits up to three seconds; on timeout the process is killed and given one more
            // second to exit.
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                process.waitFor(1, TimeUnit.SECONDS);
                errors.append("Logcat collection timed out.\n");
            }
            // Added even after a timeout, so whatever was written is kept.
            logs.put("android/logcat.txt", output);
        } catch (Exception error) {
            // Kills the process if starting or waiting failed part way; the note goes into the
            // report and the share continues.
            if (process != null) {
                process.destroyForcibly();
            }
            errors.append("Logcat unavailable: ").append(error).append('\n');
        }
    }

    // Lists recent process exits and saves traces for at most two of them.
    private void exits(File workspace, Map<String, File> logs, StringBuilder errors) {
        try {
            // getHistoricalProcessExitReasons exists only from Android 11, so older devices get a
            // note instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                errors.append("Historical exit/ANR records require Android 11+.\n");
                return;
            }
            ActivityManager manager =
                    (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return;
            }
            int traces = 0;
            // Pid 0 with a limit of 6 asks for up to six recent exits of any of the app's
            // processes; each gets a summary line whether or not a trace is saved.
            for (ApplicationExitInfo info :
                    manager.getHistoricalProcessExitReasons(activity.getPackageName(), 0, 6)) {
                errors.append("Exit: process=").append(info.getProcessName())
                        .append(" time=").append(info.getTimestamp())
                        .append(" reason=").append(info.getReason())
                        .append(" status=").append(info.getStatus())
                        .append(" importance=").append(info.getImportance())
                        .append(" pssKB=").append(info.getPss())
                        .append(" rssKB=").append(info.getRss())
                        .append(" description=").append(info.getDescription()).append('\n');
                // Once two traces are handled, later records keep only their summary line.
                if (traces >= 2) {
                    continue;
                }
                // try-with-resources accepts a null resource and skips closing it, so records
                // without a trace just continue and do not count toward the two.
                try (InputStream traceInput = info.getTraceInputStream()) {
                    if (traceInput == null) {
                        continue;
                    }
                    // From Android 12 a native-crash trace is binary, so it gets a .pb name and
                    // the larger limit.
                    boolean binary = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE;
                    String traceName = "exit-" + info.getTimestamp() + "-"
                            + info.getPid() + (binary ? ".pb" : ".txt");
                    File traceFile = new File(workspace, traceName);
                    // 4 MiB for binary traces, 512 KiB for text.
                    int traceLimit = binary ? 4 * 1024 * 1024 : 512 * 1024;
                    boolean truncated = false;
                    try (OutputStream output = new FileOutputStream(traceFile)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        int remaining = traceLimit;
                        // Each read asks for no more than what is left of the limit, so the file
                        // never exceeds it; a 512 KiB limit is used up by exactly 64 full 8 KiB
                        // reads.
                        while (remaining > 0
                                && (read = traceInput.read(buffer, 0,
                                Math.min(buffer.length, remaining))) > 0) {
                            output.write(buffer, 0, read);
                            remaining -= read;
                        }
                        // Flags truncation only when the limit was filled and at least one more
                        // byte remains; a trace of exactly the limit size is not flagged.
                        truncated = remaining == 0 && traceInput.read() != -1;
                    }
                    if (truncated) {
                        errors.append("Exit trace size limit: ").append(traceName);
                        errors.append(binary ? " (binary omitted)\n" : " (text truncated)\n");
                    }
                    // A cut binary trace is deleted, while cut text is kept as its first part.
                    if (binary && truncated) {
                        traceFile.delete();
                    } else {
                        logs.put("android/" + traceName, traceFile);
                    }
                    // Counts each trace handled here, including a deleted binary one, toward the
                    // two.
                    traces++;
                } catch (IOException | SecurityException error) {
                    // A failing trace is noted and not counted, and the loop goes on to the next
                    // record.
                    errors.append("Exit trace unavailable: ").append(error).append('\n');
                }
            }
        } catch (Exception error) {
            // Any other failure, such as from the system service call, ends the listing with a
            // note instead of failing the share.
            errors.append("Exit records unavailable: ").append(error).append('\n');
        }
    }
}
