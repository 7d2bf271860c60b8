/*
 * Copies the bundled default options asset into the external files directory, or internal storage
 * when that is unavailable, but only when no options file exists there yet; failures are logged,
 * not thrown.
 */
package com.valravo.resot;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;

final class DefaultOptions {
    static void ensure(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        File target = new File(dir, "resot-options.ini");
        if (target.exists()) return;

        try (InputStream source = context.getAssets().open("resot-options.ini")) {
            // Without REPLACE_EXISTING the copy fails if the file appeared after the exists check,
            // and that race is ignored.
            Files.copy(source, target.toPath());
        } catch (FileAlreadyExistsException ignored) {
        } catch (IOException error) {
            Log.w("reSOT", "Could not create default options; native defaults remain available", error);
        }
    }

    private DefaultOptions() {}
}
