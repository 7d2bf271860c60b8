/*
 * Tests how a disc image is turned into an installed game folder, both through the launcher's file
 * picker and by calling XisoExtractor directly. The two launcher tests go through install, which
 * answers the picker and then waits for the work to finish. The direct tests open the image as a
 * read-only FileChannel and check three things: that totalBytes refuses damaged images, that a
 * false answer from the callback cancels extraction, and that progress reaches its count.
 */
package com.valravo.resot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class XisoExtractorTest {
    /**
     * One executable image shared by every test, so the installed default.xbe can be compared byte
     * for byte with what went into the image.
     */
    private static final byte[] RETAIL_XBE = Fixtures.xbe(Fixtures.RETAIL, "Game", 1, 0x200);

    /** Picks the image in the launcher's file picker and waits for the install to end. */
    private static LauncherView install(LauncherActivity activity, File image) throws Exception {
        LauncherView view = Fixtures.view(activity);
        // Registers 1 << 20 blocks as total, free and available for the base folder, so StatFs
        // queries made during the install read these figures.
        ShadowStatFs.registerStats(Fixtures.base(activity), 1 << 20, 1 << 20, 1 << 20);
        // Answers the activity the launcher last started for a result. If nothing was started,
        // getNextStartedActivityForResult gives null and this line fails.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The install counts as ended only when extracting is false and no ".install-" entry is
        // left in the base folder.
        Fixtures.await(() -> !view.state.extracting);
        Fixtures.await(() -> Fixtures.base(activity).list((dir, name) -> name.startsWith(".install-"))
                .length == 0);
        return view;
    }

    @Test
    public void aPickedDiscImageIsInstalledAndListed() throws Exception {
        LauncherActivity activity = Fixtures.launcher();
        File image = Fixtures.xiso(new File(activity.getCacheDir(), "game.iso"), 0, "dir", 0x24,
                RETAIL_XBE);
        LauncherView view = install(activity, image);
        File game = new File(Fixtures.base(activity), "xbox-retail");
        assertArrayEquals(RETAIL_XBE, Files.readAllBytes(new File(game, "default.xbe").toPath()));
        assertArrayEquals(Fixtures.big(), Files.readAllBytes(new File(game, "dir/big.bin").toPath()));
        assertTrue(new File(game, "dir/empty").isDirectory());
        assertEquals("", view.state.error);
        assertEquals("Retail build, exact", view.state.line[1]);
    }

    @Test
    public void aFileThatIsNotADiscImageFailsTheInstall() throws Exception {
        LauncherActivity activity = Fixtures.launcher();
        File image = new File(activity.getCacheDir(), "notes.iso");
        // 0x20000 zero bytes: a file that is large enough but holds no disc image, so the install
        // must fail with the not-a-disc-image message.
        Files.write(image.toPath(), new byte[0x20000]);
        LauncherView view = install(activity, image);
        assertEquals(activity.getString(R.string.launcher_install_failed,
                "The file is not an Xbox disc image."), view.state.error);
    }

    private static void refused(File image) throws IOException {
        // totalBytes must throw ExtractException whose message contains "damaged". A normal return
        // reaches fail.
        try (FileChannel channel = new RandomAccessFile(image, "r").getChannel()) {
            XisoExtractor.totalBytes(channel);
            fail("damaged image accepted");
        } catch (XisoExtractor.ExtractException expected) {
            assertTrue(expected.getMessage().contains("damaged"));
        }
    }

    @Test
    public void entriesOutsideTheImageAndUnsafeNamesAreRefused() throws Exception {
        File folder = Files.createTempDirectory("xiso").toFile();
        // Each image differs from the good one in a single argument: the 0x100000 value here, and
        // the ".." name on the next line.
        refused(Fixtures.xiso(new File(folder, "outside.iso"), 0, "dir", 0x100000, RETAIL_XBE));
        refused(Fixtures.xiso(new File(folder, "unsafe.iso"), 0, "..", 0x24, RETAIL_XBE));
    }

    @Test
    public void aFalseAnswerFromTheCallbackCancels() throws Exception {
        File folder = Files.createTempDirectory("xiso").toFile();
        File image = Fixtures.xiso(new File(folder, "game.iso"), 0, "dir", 0x24, RETAIL_XBE);
        try (FileChannel channel = new RandomAccessFile(image, "r").getChannel()) {
            // The callback returns false on its first call, so extractAll must stop with Cancelled
            // and not return normally.
            XisoExtractor.extractAll(channel, new File(folder, "out"), (status, done, count) -> false);
            fail("not cancelled");
        } catch (XisoExtractor.Cancelled expected) {
        }
    }

    @Test
    public void aPartitionAtAFullDumpOffsetIsFound() throws Exception {
        File folder = Files.createTempDirectory("xiso").toFile();
        File image = Fixtures.xiso(new File(folder, "full.iso"), 0x2080000L, "dir", 0x24, RETAIL_XBE);
        // Holds the latest done and count that the callback saw.
        long[] last = new long[2];
        try (FileChannel channel = new RandomAccessFile(image, "r").getChannel()) {
            long total = XisoExtractor.totalBytes(channel);
            // The total is the executable's length plus big.bin's length, so the empty directory
            // adds nothing.
            assertEquals(RETAIL_XBE.length + Fixtures.big().length, total);
            XisoExtractor.extractAll(channel, new File(folder, "out"), (status, done, count) -> {
                last[0] = done;
                last[1] = count;
                return true;
            });
        }
        // Progress must end with done equal to count.
        assertEquals(last[1], last[0]);
        assertArrayEquals(Fixtures.big(), Files.readAllBytes(new File(folder, "out/dir/big.bin").toPath()));
    }
}
