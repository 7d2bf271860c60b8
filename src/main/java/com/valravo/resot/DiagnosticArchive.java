/*
 * Builds a diagnostic ZIP from explicitly named files, a fixed set of log and config names under
 * each storage root, and recent history logs. It then appends report.txt, holding the caller's
 * report plus an index of the entries considered. One instance holds the state of a single build:
 * the open stream, the index text and a byte budget that each captured file draws down. Explicit
 * files go first, then each root's fixed names, then history, so history gets only the leftover
 * budget. An exception aborts the build and deletes the partial archive.
 */
package com.valravo.resot;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class DiagnosticArchive {
    /**
     * The caps apply to captured source bytes: 4 MiB per file and 32 MiB for the archive. The
     * truncation marker and the report text do not count against them.
     */
    static final long FILE_LIMIT = 4L * 1024 * 1024;
    static final long TOTAL_LIMIT = 32L * 1024 * 1024;

    private final ZipOutputStream zip;
    private final StringBuilder index = new StringBuilder();
    private final long fileLimit;
    /**
     * Once this reaches zero, later files are only listed in the index as skipped.
     */
    private long remaining;

    private DiagnosticArchive(ZipOutputStream zip, long fileLimit, long totalLimit) {
        this.zip = zip;
        this.fileLimit = fileLimit;
        remaining = totalLimit;
    }

    static void create(File target, File[] roots, Map<String, File> explicitFiles,
                       String report) throws IOException {
        create(target, roots, explicitFiles, report, FILE_LIMIT, TOTAL_LIMIT);
    }

    static void create(File target, File[] roots, Map<String, File> explicitFiles,
                       String report, long fileLimit, long totalLimit) throws IOException {
        boolean complete = false;
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(target)))) {
            DiagnosticArchive archive = new DiagnosticArchive(zip, fileLimit, totalLimit);
            for (Map.Entry<String, File> entry : explicitFiles.entrySet()) {
                // Each explicit file is checked against its own parent directory, so the map key
                // only sets the entry name.
                archive.file(entry.getValue(), entry.getValue().getParentFile(), entry.getKey());
            }
            Set<String> storageRoots = new HashSet<>();
            Map<String, File> namedRoots = new LinkedHashMap<>();
            for (int i = 0; i < roots.length; i++) {
                File root = roots[i];
                // Roots are deduplicated by canonical path. The prefix uses the array index, so
                // skipping a duplicate at index 1 still yields storage-0 and storage-2.
                if (root == null || !storageRoots.add(root.getCanonicalPath())) continue;
                String rootName = "storage-" + i;
                namedRoots.put(rootName + "/", root);
                archive.root(root, rootName + "/");
            }
            for (Map.Entry<String, File> root : namedRoots.entrySet()) {
                archive.history(root.getValue(), root.getKey());
            }

            zip.putNextEntry(new ZipEntry("report.txt"));
            String contents = report +
                    "\n\nArchive contents (head and tail retained if truncated):\n" +
                    archive.index;
            zip.write(contents.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            complete = true;
        } finally {
            // complete is set only after report.txt is written, so any exception, including one
            // while copying an entry, removes the unfinished file.
            if (!complete) Files.deleteIfExists(target.toPath());
        }
    }

    private void root(File root, String prefix) throws IOException {
        String[] names = {
                "xbox-demo-err.txt", "xbox-demo-out.txt",
                "xbox-retail-err.txt", "xbox-retail-out.txt",
                "xbox_kernel.log",
                "resot-options.ini",
                "gpu-compatibility",
                "geometry-cache-control",
                "pb-payload-control"
        };
        for (String name : names) {
            // Each name is looked for both under logs/ and directly in the root. Passing the
            // expected parent lets file() reject a name that resolves elsewhere.
            file(new File(root, "logs/" + name), new File(root, "logs"), prefix + "logs/" + name);
        }
        for (String name : names) file(new File(root, name), root, prefix + name);
    }

    private void history(File root, String prefix) throws IOException {
        File dir = new File(root, "logs/history");
        if (!safeDirectory(root, dir)) return;
        File[] history = dir.listFiles(file -> file.getName()
                .matches("[0-9]{8}-[0-9]{6}-[0-9]+-xbox-(demo|retail)-(err|out)\\.txt"));
        if (history == null) return;

        // Sorts newest modification time first, with the name as tie-breaker so the order is
        // stable for equal times.
        Arrays.sort(history, Comparator
                .comparingLong(File::lastModified)
                .reversed()
                .thenComparing(File::getName));
        // Keep the two newest logs of each stream.
        Map<String, Integer> kept = new HashMap<>();
        for (File file : history) {
            // The key is the name from xbox- onward, e.g. xbox-demo-err.txt; the filter pattern
            // guarantees that it is present.
            String stream = file.getName().substring(file.getName().indexOf("xbox-"));
            int count = kept.getOrDefault(stream, 0);
            if (count >= 2) continue;
            kept.put(stream, count + 1);
            file(file, dir, prefix + "logs/history/" + file.getName());
        }
    }

    private static boolean safeDirectory(File root, File directory) throws IOException {
        // The trailing separator stops a sibling such as /data/app2 from counting as inside
        // /data/app.
        String rootPath = root.getCanonicalPath() + File.separator;
        return directory.getCanonicalPath().startsWith(rootPath)
                && !Files.isSymbolicLink(directory.toPath());
    }

    private void file(File file, File expectedParent, String name) throws IOException {
        // Non-files, symlinks, files whose canonical parent differs from the expected one, and
        // symlinked parents are skipped without an index line.
        if (!file.isFile()
                || Files.isSymbolicLink(file.toPath())
                || !file.getCanonicalFile().getParentFile().equals(expectedParent.getCanonicalFile())
                || Files.isSymbolicLink(expectedParent.toPath())) return;
        if (remaining <= 0) {
            index.append(name).append(": skipped (archive limit)\n");
            return;
        }
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long size = input.length();
            // The capture is bounded by file size, the per-file cap and the remaining budget, so
            // late files may be cut to the leftover budget.
            long limit = Math.min(size, Math.min(fileLimit, remaining));
            boolean truncated = limit < size;
            zip.putNextEntry(new ZipEntry(name));
            try {
                if (truncated) {
                    // The head gets a quarter of the limit, capped at 256 KiB, and the rest goes
                    // to the tail. For a 10 MiB log with a 4 MiB limit, that is a 256 KiB head and
                    // a 3.75 MiB tail read from size minus tail.
                    long head = Math.min(limit / 4, 256L * 1024);
                    copy(input, head);
                    zip.write("\n[reSOT: middle omitted; end of log follows]\n"
                            .getBytes(StandardCharsets.UTF_8));
                    long tail = limit - head;
                    input.seek(size - tail);
                    copy(input, tail);
                } else copy(input, limit);
            } finally {
                zip.closeEntry();
            }
            remaining -= limit;
            index.append(name)
                    .append(": modified=").append(file.lastModified())
                    .append(", ").append(size).append(" source bytes, ")
                    .append(limit).append(" captured");
            if (truncated) index.append(" (TRUNCATED)");
            index.append('\n');
        } catch (FileNotFoundException disappeared) {
            index.append(name).append(": disappeared while collecting\n");
        }
    }

    private void copy(RandomAccessFile input, long remaining) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        while (remaining > 0) {
            int read = input.read(buffer, 0, (int) Math.min(remaining, buffer.length));
            if (read < 0) break;
            zip.write(buffer, 0, read);
            remaining -= read;
        }
    }
}
