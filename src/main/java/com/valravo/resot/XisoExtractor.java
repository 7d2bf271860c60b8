/*
 * Reads an XDVDFS image through a FileChannel with positional reads only. The constructor finds
 * the game partition by probing each candidate offset for the volume descriptor, then walk()
 * visits the root directory table and every table below it. extractAll walks the whole tree twice:
 * the first pass validates every entry and sums the file sizes into total, and the second creates
 * folders and copies files in chunks, reporting progress as it goes. Any bad offset, loop, unsafe
 * name or path leaving the target stops the work with an ExtractException.
 */
package com.valravo.resot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashSet;

/**
 * Extracts an Xbox disc image (XDVDFS), trimmed or a full dump, with positional reads only, so a
 * file is never held whole in memory.
 */
final class XisoExtractor {
    /** Receives the path being written, bytes written so far and the total; false cancels. */
    interface Progress {
        /**
         * Called before each file, after every chunk and once at the end. Returning false makes
         * report() throw Cancelled, which ends the extraction.
         */
        boolean update(String status, long done, long count);
    }

    static final class ExtractException extends IOException {
        ExtractException(String message) {
            super(message);
        }
    }

    static final class Cancelled extends IOException {
        Cancelled() {
            super("Extraction cancelled");
        }
    }

    private static final int SECTOR = 2048;
    /**
     * The volume descriptor's offset from the start of the partition.
     */
    private static final long VOLUME = 0x10000;
    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
    /** A trimmed image starts its game partition at 0; full disc dumps hold it at these offsets. */
    private static final long[] PARTITIONS = {0L, 0x18300000L, 0xFD90000L, 0x2080000L};
    /**
     * The fixed part of an entry: left and right child offsets (2 bytes each), start sector and
     * size (4 bytes each), then one byte each for attributes and name length, followed by the name
     * itself.
     */
    private static final int ENTRY = 14;
    /**
     * A left child of 0xFFFF marks padding rather than an entry.
     */
    private static final int PADDING = 0xFFFF;
    private static final int DIRECTORY = 0x10;
    // Chunks of 1 MiB let a cancel be felt quickly.
    private static final int CHUNK = 1 << 20;

    private final FileChannel image;
    private final long size;
    private final long partition;
    private final long rootSector;
    private final long rootSize;
    /**
     * Sectors of the directory tables visited in one walk; meeting a sector a second time means
     * the tree loops.
     */
    private final HashSet<Long> tables = new HashSet<>();

    private File target;
    private String root;
    private Progress progress;
    private long done;
    private long total;

    /**
     * Each candidate needs the volume descriptor sector to fit inside the file. Example: a full
     * dump at 0x18300000 with root sector 0x21 has its root table at 0x18300000 + 0x21 × 2048 =
     * 0x18310800.
     */
    private XisoExtractor(FileChannel image) throws IOException {
        this.image = image;
        size = image.size();
        for (long start : PARTITIONS) {
            if (start + VOLUME + SECTOR > size) continue;
            ByteBuffer volume = read(start + VOLUME, SECTOR);
            // The magic must appear both at the start of the sector and at 0x7EC before a
            // candidate is accepted.
            if (magicAt(volume, 0) && magicAt(volume, 0x7EC)) {
                partition = start;
                // Masking reads the 32-bit little-endian fields as unsigned, so values above 2^31
                // stay positive.
                rootSector = volume.getInt(0x14) & 0xffffffffL;
                rootSize = volume.getInt(0x18) & 0xffffffffL;
                return;
            }
        }
        throw new ExtractException("The file is not an Xbox disc image.");
    }

    static long totalBytes(FileChannel image) throws IOException {
        XisoExtractor extractor = new XisoExtractor(image);
        // With no target set, walk never reaches report(), so no Progress is needed here.
        extractor.walk(extractor.rootSector, extractor.rootSize, "");
        return extractor.total;
    }

    static void extractAll(FileChannel image, File target, Progress progress) throws IOException {
        XisoExtractor extractor = new XisoExtractor(image);
        // The first walk checks the whole tree and counts the bytes before anything is written.
        extractor.walk(extractor.rootSector, extractor.rootSize, "");
        // The first walk filled tables with every directory sector; without clearing it, the
        // second walk would reject the root as a loop.
        extractor.tables.clear();
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Cannot create " + target);
        }
        extractor.target = target;
        extractor.root = target.getCanonicalPath() + File.separator;
        extractor.progress = progress;
        extractor.walk(extractor.rootSector, extractor.rootSize, "");
        // The last report has done equal to total and an empty status.
        extractor.report("");
    }

    private static boolean magicAt(ByteBuffer buffer, int offset) {
        for (int i = 0; i < MAGIC.length; i++) {
            if (buffer.get(offset + i) != MAGIC[i]) return false;
        }
        return true;
    }

    private static ExtractException damaged(String what) {
        return new ExtractException("The disc image is damaged: " + what + ".");
    }

    /**
     * Keeps reading until the buffer is full, because one positional read may return fewer bytes.
     * Reaching the end of the file is reported as damage.
     */
    private ByteBuffer read(long position, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (image.read(buffer, position + buffer.position()) < 0) {
                throw damaged("it ends early");
            }
        }
        buffer.flip();
        return buffer;
    }

    /**
     * Visits one directory table, a binary tree of entries, with an explicit stack. Without a
     * target it only checks the tree and adds up the file sizes.
     */
    private void walk(long sector, long length, String path) throws IOException {
        // An empty directory has no table to read.
        if (length == 0) return;
        long table = partition + sector * SECTOR;
        if (table + length > size) throw damaged("a directory lies outside the image");
        if (!tables.add(sector)) throw damaged("its directory tree loops");
        HashSet<Integer> seen = new HashSet<>();
        ArrayDeque<Integer> pending = new ArrayDeque<>();
        pending.push(0);
        while (!pending.isEmpty()) {
            // Child links count 4-byte units. Example: a right value of 7 points at byte 28, just
            // past a 14-byte entry with an 11-character name, rounded up to 4.
            int offset = pending.pop() * 4;
            // Guards against children that point back into the same table; tables guards across
            // tables.
            if (!seen.add(offset)) throw damaged("a directory loops");
            if (offset + ENTRY > length) throw damaged("an entry lies outside its directory");
            ByteBuffer entry = read(table + offset, ENTRY);
            int left = entry.getShort(0) & 0xffff;
            int right = entry.getShort(2) & 0xffff;
            // Sector padding ends a branch.
            if (left == PADDING) continue;
            long start = entry.getInt(4) & 0xffffffffL;
            long bytes = entry.getInt(8) & 0xffffffffL;
            boolean directory = (entry.get(12) & DIRECTORY) != 0;
            int nameLength = entry.get(13) & 0xff;
            if (offset + ENTRY + nameLength > length) throw damaged("a name lies outside its directory");
            String name = new String(read(table + offset + ENTRY, nameLength).array(),
                    StandardCharsets.ISO_8859_1);
            // Names are single path parts, so empty names, dot names and separators are refused
            // before any file is created.
            if (name.isEmpty() || name.equals(".") || name.equals("..")
                    || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
                throw damaged("an entry has an unsafe name");
            }
            if (left != 0) pending.push(left);
            if (right != 0) pending.push(right);
            String relative = path + name;
            if (directory) {
                // The folder is created before its contents are walked, so an empty folder is
                // still extracted.
                if (target != null) create(relative, true);
                walk(start, bytes, relative + "/");
            } else if (partition + start * SECTOR + bytes > size) {
                throw damaged("a file lies outside the image");
            } else if (target == null) {
                total += bytes;
            } else {
                copy(relative, partition + start * SECTOR, bytes);
            }
        }
    }

    private File create(String relative, boolean directory) throws IOException {
        File file = new File(target, relative);
        // The same refusal as GpuDrivers.unpack: a path whose canonical form leaves the target.
        if (!file.getCanonicalPath().startsWith(root)) throw damaged("an entry leaves the target");
        if (directory && !file.isDirectory() && !file.mkdirs()) {
            throw new IOException("Cannot create " + file);
        }
        return file;
    }

    private void copy(String relative, long position, long bytes) throws IOException {
        File file = create(relative, false);
        // The first report for a file comes before its first chunk, so a zero-byte file is still
        // reported and created empty.
        report(relative);
        try (FileChannel output = new FileOutputStream(file).getChannel()) {
            // The buffer holds at most one chunk, at least one byte, and never more than the file.
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(CHUNK, Math.max(1, bytes)));
            for (long copied = 0; copied < bytes; ) {
                buffer.clear();
                buffer.limit((int) Math.min(buffer.capacity(), bytes - copied));
                int read = image.read(buffer, position + copied);
                if (read < 0) throw damaged("a file lies outside the image");
                buffer.flip();
                while (buffer.hasRemaining()) output.write(buffer);
                copied += read;
                done += read;
                report(relative);
            }
        }
    }

    private void report(String status) throws Cancelled {
        if (!progress.update(status, done, total)) throw new Cancelled();
    }
}
