package com.valravo.resot;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** What the tests build: launchers behind the integrity check, XBE headers and disc images. */
final class Fixtures {
    /**
     * Title IDs the tests write into XBE headers.
     */
    static final int DEMO = 0x52530001;
    static final int RETAIL = 0x52530002;
    /** The order in which the launcher's D-pad focus meets its buttons while nothing installs. */
    static final int[] FOCUS_ORDER = {0, 1, 2, 6, 7, 8, 3};

    private Fixtures() {}

    /** Starts the launcher, then begins behind the integrity check with its own initialisation. */
    static LauncherActivity launcher() throws Exception {
        return launcher(null);
    }

    static LauncherActivity launcher(Bundle saved) throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Private and found by name, so renaming it fails here at run time, not at compile time.
        Method initialize = LauncherActivity.class.getDeclaredMethod("initializeLauncher", Bundle.class);
        initialize.setAccessible(true);
        initialize.invoke(activity, saved);
        // Runs whatever the initialisation posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static LauncherView view(LauncherActivity activity) {
        // The launcher view is the only child of the content frame.
        return (LauncherView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static File base(LauncherActivity activity) {
        return activity.getExternalFilesDir(null);
    }

    /**
     * Activates a launcher item with the D-pad: back to the first button, down, then A. During an
     * install the cancel button (5) stands where the install button (2) was.
     */
    static void press(LauncherView view, int item) {
        int slot = item == 5 ? 2 : item;
        // Focus stops at the first button, so this many presses up reach it from anywhere.
        for (int i = 0; i < FOCUS_ORDER.length; i++) key(view, KeyEvent.KEYCODE_DPAD_UP);
        // An item absent from FOCUS_ORDER (such as 4) runs off the end of the array. Item 6 takes
        // three presses down.
        for (int i = 0; FOCUS_ORDER[i] != slot; i++) key(view, KeyEvent.KEYCODE_DPAD_DOWN);
        key(view, KeyEvent.KEYCODE_BUTTON_A);
    }

    static void key(LauncherView view, int code) {
        // Only the down event is sent, since onKeyDown acts on it alone.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** Runs the main looper until the condition holds, giving worker threads time to post. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after about 10 s of sleeping (400 × 25 ms), plus the time spent idling.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** An XBE header whose certificate holds the title ID, name, region and version. */
    static byte[] xbe(int title, String name, int region, int version) {
        // 0x230 bytes end exactly after the 4-byte version at 0x22C.
        ByteBuffer xbe = ByteBuffer.allocate(0x230).order(ByteOrder.LITTLE_ENDIAN);
        xbe.put("XBEH".getBytes(StandardCharsets.US_ASCII));
        xbe.putInt(0x104, 0x10000).putInt(0x118, 0x10180);
        xbe.putInt(0x188, title).putInt(0x220, region).putInt(0x22C, version);
        // UTF-16 units, little-endian like the buffer, with no terminator. The bytes after the
        // name stay zero.
        for (int i = 0; i < name.length(); i++) xbe.putChar(0x18C + 2 * i, name.charAt(i));
        return xbe.array();
    }

    static File install(File base, String folder, byte[] xbe) throws IOException {
        File dir = new File(base, folder);
        dir.mkdirs();
        Files.write(new File(dir, "default.xbe").toPath(), xbe);
        return dir;
    }

    /** Bytes of a file that spans several 2048-byte sectors. */
    static byte[] big() {
        // 5000 bytes span two full sectors and 904 bytes of a third.
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        return data;
    }

    /**
     * An XDVDFS image at the partition offset: default.xbe and folder "dir" at the root, "dir"
     * holding big.bin (at bigSector) and the empty folder "empty".
     */
    static File xiso(File file, long partition, String dir, long bigSector, byte[] xbe)
            throws IOException {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            ByteBuffer volume = sector();
            byte[] magic = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
            // The root table is one sector (2048 bytes) at sector 0x21.
            volume.put(0, magic).put(0x7EC, magic).putInt(0x14, 0x21).putInt(0x18, 2048);
            write(out, partition + 0x10000, volume);
            ByteBuffer root = sector();
            // 14 + 11 name bytes end at 25, so the next entry sits at byte 28, which is right link
            // 7.
            entry(root, 0, 7, 0x23, xbe.length, 0x20, "default.xbe");
            entry(root, 28, 0, 0x22, 2048, 0x10, dir);
            write(out, partition + 0x21 * 2048L, root);
            ByteBuffer table = sector();
            // 14 + 7 name bytes end at 21, so the next entry sits at byte 24, which is right link
            // 6.
            entry(table, 0, 6, (int) bigSector, big().length, 0x20, "big.bin");
            // Sector 0 and size 0: the walker returns without reading a table.
            entry(table, 24, 0, 0, 0, 0x10, "empty");
            write(out, partition + 0x22 * 2048L, table);
            write(out, partition + 0x23 * 2048L, ByteBuffer.wrap(xbe));
            // The data always lands at sector 0x24, while the entry points at bigSector, so
            // another value places big.bin elsewhere. An xbe larger than one sector would overlap
            // it.
            write(out, partition + 0x24 * 2048L, ByteBuffer.wrap(big()));
        }
        return file;
    }

    private static ByteBuffer sector() {
        ByteBuffer sector = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        while (sector.hasRemaining()) sector.put((byte) 0xFF);
        return sector.clear();
    }

    private static void entry(ByteBuffer table, int at, int right, int sector, int size,
                              int attributes, String name) {
        // The left link is always 0, so each table is a chain through right links.
        table.putShort(at, (short) 0).putShort(at + 2, (short) right).putInt(at + 4, sector)
                .putInt(at + 8, size).put(at + 12, (byte) attributes).put(at + 13, (byte) name.length())
                .put(at + 14, name.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void write(RandomAccessFile out, long position, ByteBuffer data) throws IOException {
        // A position past the end grows the file up to that point.
        out.getChannel().write(data.rewind(), position);
    }
}
