/*
 * Builds the real launcher, then polls for a dialog, idling the main looper between sleeps so work
 * posted from other threads can run. It draws the activity's decor view into a bitmap. When a
 * dialog is up, it prints the dialog's texts in view order, dims the launcher image and draws the
 * dialog window centred on top. The bitmap is then compressed as a PNG.
 */
package com.valravo.resot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README: mvn test -Dtest=LauncherStart): creates the real launcher, waits for
 * the APK integrity check to answer, prints what the screen shows and writes
 * target/launcher.png. Kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {
    @Test
    public void start() throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Dialog dialog = null;
        // At most 600 polls of 50 ms each, so the wait gives up after 30 seconds and falls back to
        // drawing the launcher alone.
        for (int i = 0; i < 600 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            System.out.println("The screen shows a dialog:");
            print(dialog.getWindow().getDecorView());
            View window = dialog.getWindow().getDecorView();
            // 0xB3000000 is black at alpha 179 of 255, about 70 percent, laid over the launcher
            // before the dialog is drawn.
            canvas.drawColor(0xB3000000);
            // Shifts the canvas by half the size difference so the dialog lands in the centre. For
            // example, a 1000-pixel-wide bitmap and a 600-pixel-wide window give an offset of 200.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f,
                    (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        } else {
            System.out.println("The screen shows the launcher.");
        }
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/launcher.png");
    }

    private static void print(View view) {
        // Button is tested before TextView because a Button is a TextView; in the other order,
        // buttons would print without their brackets.
        if (view instanceof Button) {
            System.out.println("  [ " + ((Button) view).getText() + " ]");
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Children are walked depth first, so lines come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
