/*
 * Recognises export ZIP names and prunes old exports, along with their matching -collect working
 * directories, from one folder.
 */
package com.valravo.resot;

import java.io.File;
import java.nio.file.Files;

final class DiagnosticExports {
    static boolean exportName(String value) {
        return value != null && value.matches("resot-logs-[A-Za-z0-9-]+\\.zip");
    }

    static void prune(File root, long olderThan) {
        File[] files = root.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Entries modified at or before the cutoff are candidates; symlinks are never deleted
            // or entered.
            if (file.lastModified() > olderThan || Files.isSymbolicLink(file.toPath())) continue;
            String name = file.getName();
            if (exportName(name) && file.isFile()) file.delete();
            if (name.endsWith("-collect")
                    && exportName(name.substring(0, name.length() - "-collect".length()))
                    && file.isDirectory()) {
                // Only regular non-symlink files are removed, so if anything else remains, the
                // directory delete fails and the directory stays.
                File[] stale = file.listFiles();
                if (stale != null) {
                    for (File item : stale) {
                        if (item.isFile() && !Files.isSymbolicLink(item.toPath())) item.delete();
                    }
                }
                file.delete();
            }
        }
    }
}
