/*
 * Manages an optional custom GPU driver. A dialog lets the user go back to the system driver,
 * import a driver ZIP, or re-enable the one already installed. An import runs on a background
 * thread: it unpacks the ZIP into a fresh folder under the app's files directory, validates
 * meta.json and the library's ELF header, then writes dir, lib, name and enabled into the
 * "gpu-driver" preferences. addArguments reads those same preferences to turn the chosen driver
 * into command-line flags, and PICK_DRIVER is the request code under which the document picker's
 * result returns.
 */
package com.valravo.resot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

final class GpuDrivers {
    /**
     * Request code passed to startActivityForResult by pickDriver, so the activity can recognise
     * this result.
     */
    static final int PICK_DRIVER = 2;

    private static SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences("gpu-driver", Context.MODE_PRIVATE);
    }

    /**
     * Leaves the command unchanged unless the driver is enabled and the stored library file still
     * exists, so a deleted folder falls back silently. For dir "/d/driver-5" and lib "x.so" it
     * appends "--driver-dir", "/d/driver-5/", "--driver-lib", "x.so"; note the added trailing
     * slash.
     */
    static void addArguments(final Context context, final ArrayList<String> command) {
        final SharedPreferences preferences = prefs(context);
        if (!preferences.getBoolean("enabled", false)) return;
        final String directory = preferences.getString("dir", "");
        final String library = preferences.getString("lib", "");
        if (directory.isEmpty() || library.isEmpty() || !new File(directory, library).isFile()) return;
        command.add("--driver-dir");
        command.add(directory + "/");
        command.add("--driver-lib");
        command.add(library);
    }

    static void show(final Activity activity) {
        final SharedPreferences preferences = prefs(activity);
        final String name = preferences.getString("name", activity.getString(R.string.gpu_no_custom));
        // The installed and active flags are read once when the dialog is built, so the item
        // handlers act on that snapshot.
        final boolean installed = !preferences.getString("dir", "").isEmpty();
        final boolean active = preferences.getBoolean("enabled", false);
        new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.gpu_title) + ": "
                + (active ? name : activity.getString(R.string.gpu_system)))
            .setItems(new CharSequence[]{
                activity.getString(R.string.gpu_use_system),
                activity.getString(R.string.gpu_install_driver_zip),
                activity.getString(R.string.gpu_use_installed, name)
            }, (dialog, choice) -> {
                // Indices follow the item array: 0 system, 1 import, 2 use installed. Item 2 is
                // ignored when no folder was ever saved, so enabled cannot be set without a dir.
                if (choice == 0) {
                    preferences.edit().putBoolean("enabled", false).apply();
                } else if (choice == 2 && installed) {
                    preferences.edit().putBoolean("enabled", true).apply();
                } else if (choice == 1) {
                    pickDriver(activity);
                }
            })
            .setPositiveButton(R.string.gpu_install_zip, (dialog, choice) -> pickDriver(activity))
            .setNegativeButton(R.string.gpu_close, null)
            .show();
    }

    /**
     * Accepts any MIME type; install checks the content itself.
     */
    private static void pickDriver(final Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("*/*")
            .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, PICK_DRIVER);
        } catch (final ActivityNotFoundException exception) {
            error(activity, activity.getString(R.string.gpu_no_picker));
        }
    }

    private static void error(final Activity activity, final String message) {
        new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.gpu_title))
            .setMessage(message)
            .setPositiveButton(R.string.launcher_ok, null)
            .show();
    }

    /**
     * The non-cancelable progress dialog is shown on the calling thread before the worker starts,
     * and only the worker's UI callback dismisses it.
     */
    static void install(final Activity activity, final Uri source) {
        final AlertDialog progress = new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.gpu_title))
            .setMessage(activity.getString(R.string.gpu_importing))
            .setCancelable(false)
            .show();
        new Thread(() -> {
            // The nanoTime suffix gives every import its own folder, so a failing import never
            // touches the active driver's files, and mkdirs fails if that folder somehow exists.
            final File directory = new File(activity.getFilesDir(), "gpu-drivers/driver-" + System.nanoTime());
            boolean saved = false;
            String message;
            try {
                if (!directory.mkdirs()) throw new IOException("Cannot create driver folder.");
                // openInputStream may return null, which unpack turns into an IOException; unpack
                // also closes the stream.
                unpack(activity.getContentResolver().openInputStream(source), directory);
                final File metaFile = new File(directory, "meta.json");
                // The 64 KiB cap bounds the in-memory read below.
                if (!metaFile.isFile() || metaFile.length() > 65536) {
                    throw new IOException("Driver ZIP must contain meta.json at its root.");
                }
                final String metaText;
                try (FileInputStream input = new FileInputStream(metaFile);
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    final byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    metaText = new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
                final JSONObject meta = new JSONObject(metaText);
                final String library = meta.getString("libraryName");
                final String name = meta.getString("name");
                // The library must be a bare .so file name, so new File(directory, library) stays
                // inside the driver folder.
                if (library.isEmpty() || library.contains("/") || library.contains("\\")
                    || !library.endsWith(".so") || name.isEmpty()) {
                    throw new IOException("Invalid driver metadata.");
                }
                // minApi is optional; the default 0 passes on every device.
                if (meta.optInt("minApi", 0) > Build.VERSION.SDK_INT) {
                    throw new IOException("Driver requires a newer Android version.");
                }
                validateElf(new File(directory, library));
                // commit rather than apply, so a failed write is known before success is reported;
                // the new driver becomes enabled at once.
                saved = prefs(activity).edit()
                    .putString("dir", directory.getAbsolutePath())
                    .putString("lib", library)
                    .putString("name", name)
                    .putBoolean("enabled", true)
                    .commit();
                if (!saved) throw new IOException("Cannot save driver selection.");
                message = activity.getString(R.string.gpu_imported, name);
            } catch (final Exception exception) {
                message = activity.getString(R.string.gpu_import_failed, exception.getMessage());
            }
            // Every failure, including one after a partial unpack, leaves saved false and deletes
            // the whole folder.
            if (!saved) remove(directory);
            final String result = message;
            activity.runOnUiThread(() -> {
                // If the activity is finishing, the dialog is neither dismissed nor followed by a
                // message.
                if (activity.isFinishing()) return;
                progress.dismiss();
                // error() serves as a plain message dialog for both the success and failure text.
                error(activity, result);
            });
        }, "resot-gpu-driver-import").start();
    }

    /**
     * Enforces at most 512 entries, 256 MiB of decompressed data in total, unique paths, and
     * targets that resolve inside destination.
     */
    static void unpack(final InputStream inputStream, final File destination) throws IOException {
        if (inputStream == null) throw new IOException("Cannot open driver ZIP.");
        // The trailing separator keeps a sibling such as "driver-1x" from passing a prefix check
        // against "driver-1".
        final String root = destination.getCanonicalPath() + File.separator;
        final HashSet<String> seen = new HashSet<>();
        int entries = 0;
        long total = 0;
        try (ZipInputStream zip = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            final byte[] buffer = new byte[65536];
            while ((entry = zip.getNextEntry()) != null) {
                if (++entries > 512) throw new IOException("Too many ZIP entries.");
                final String path = entry.getName();
                if (path.indexOf('\\') >= 0 || path.startsWith("/") || path.indexOf(':') >= 0) {
                    throw new IOException("Invalid ZIP path.");
                }
                final File target = new File(destination, path);
                final String canonicalTarget = target.getCanonicalPath();
                // Canonical paths collapse "..", so "a/../../x" lands outside root and is
                // rejected. Duplicates are compared after resolution, so "a/b" and "a/./b" count
                // as the same.
                if (!canonicalTarget.startsWith(root) || !seen.add(canonicalTarget)) {
                    throw new IOException("Invalid or duplicate ZIP path.");
                }
                if (entry.isDirectory()) {
                    // An already existing directory is accepted; mkdirs is only attempted when it
                    // is missing.
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("Cannot create ZIP directory.");
                    }
                    continue;
                }
                final File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create ZIP directory.");
                }
                try (FileOutputStream output = new FileOutputStream(target)) {
                    int read;
                    // zip.read returns -1 at the end of the current entry, not of the whole
                    // archive.
                    while ((read = zip.read(buffer)) != -1) {
                        total += read;
                        // 256L << 20 is 268,435,456 bytes, counted as a running total over all
                        // entries after decompression.
                        if (total > (256L << 20)) throw new IOException("Driver ZIP exceeds 256 MB.");
                        output.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    // Accepts only a 64-bit little-endian ELF shared object for AArch64 (e_machine 183).
    static void validateElf(final File file) throws IOException {
        // 20 bytes cover the 16-byte e_ident plus the two-byte e_type and e_machine fields. A
        // shorter file makes readFully throw EOFException, which install reports as a failed
        // import.
        final byte[] header = new byte[20];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(header);
        }
        // Byte 4 = 2 is the 64-bit class, byte 5 = 1 little-endian, bytes 16–17 = 3 the
        // shared-object type. The & 0xff is needed because 183 exceeds a signed byte's range.
        if (header[0] != 0x7f || header[1] != 'E' || header[2] != 'L' || header[3] != 'F'
            || header[4] != 2 || header[5] != 1 || header[16] != 3 || header[17] != 0
            || (header[18] & 0xff) != 183 || header[19] != 0) {
            throw new IOException("The driver must be an arm64 Android shared library.");
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory; listFiles returns
     * null for a plain file, ending the recursion. Delete results are ignored.
     */
    private static void remove(final File file) {
        final File[] children = file.listFiles();
        if (children != null) for (final File child : children) remove(child);
        file.delete();
    }
}
