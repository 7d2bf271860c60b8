/*
 * Merges save data into a destination folder without replacing any file already there. prepare
 * first copies the source UDATA and TDATA trees, then folds the destination's own UserData and
 * TitleData trees into UDATA and TDATA. When two trees hold the same file, the copy that arrived
 * first stays.
 */
package com.valravo.resot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class SaveFolders {
    static void prepare(File source, File destination) throws IOException {
        copyMissing(new File(source, "UDATA"), new File(destination, "UDATA"));
        copyMissing(new File(source, "TDATA"), new File(destination, "TDATA"));
        // Normalize UserData/TitleData folders to the UDATA/TDATA names.
        copyMissing(new File(destination, "UserData"), new File(destination, "UDATA"));
        copyMissing(new File(destination, "TitleData"), new File(destination, "TDATA"));
    }

    private static void copyMissing(File source, File destination) throws IOException {
        if (!source.exists()) return;
        if (source.isDirectory()) {
            // Missing directories are created as the walk descends, which also gives each file's
            // staging step an existing parent directory.
            if (!destination.isDirectory() && !destination.mkdirs()) {
                throw new IOException("Cannot create " + destination);
            }
            File[] children = source.listFiles();
            if (children == null) throw new IOException("Cannot read " + source);
            for (File child : children) {
                copyMissing(child, new File(destination, child.getName()));
            }
            return;
        }
        // Never overwrite an existing save. Stage beside the destination and rename
        // so an interrupted copy is never left under the final name.
        if (destination.exists()) return;
        // The staging file sits in the destination's own directory, so renameTo only moves it
        // within that directory.
        File staging = File.createTempFile("migration-", ".tmp", destination.getParentFile());
        try {
            try (FileInputStream input = new FileInputStream(source);
                    FileOutputStream output = new FileOutputStream(staging)) {
                byte[] buffer = new byte[65536];
                for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                    output.write(buffer, 0, read);
                }
                // Syncing before the rename puts the bytes on disk before the file appears under
                // its final name.
                output.getFD().sync();
            }
            if (!staging.renameTo(destination)) throw new IOException("Cannot preserve " + source);
        } finally {
            // Removes the staging file when copying throws or the rename fails; after a successful
            // rename it no longer exists.
            if (staging.exists()) staging.delete();
        }
    }
}
