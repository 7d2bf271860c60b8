/*
 * Starts the real launcher under Robolectric and checks that its integrity check refuses to go on.
 * A dialog must appear before any launcher screen is built, and each of its two buttons finishes
 * the activity, the first one after opening the releases page. The helper waits for that dialog
 * and returns its root layout, whose children the tests read by index, so reordering the dialog's
 * views breaks them. A third test checks that default options are written only when no options
 * file exists yet.
 */
package com.valravo.resot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherIntegrityTest {
    /**
     * Polls through Fixtures.await until a dialog exists, then returns the first child of its
     * content frame, which is the layout the refusal builds.
     */
    private static LinearLayout refusal(LauncherActivity activity) throws Exception {
        Fixtures.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.view.ViewGroup content = dialog.findViewById(android.R.id.content);
        return (LinearLayout) content.getChildAt(0);
    }

    @Test
    public void unsignedApkIsRefusedAndGitHubOpensReleasesAndQuits() throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        LinearLayout content = refusal(activity);
        // Index 0 is the title, index 2 the message and index 3 the row of actions; index 1 is not
        // checked.
        assertEquals("reSOT integrity check", ((TextView) content.getChildAt(0)).getText().toString());
        assertTrue(((TextView) content.getChildAt(2)).getText().toString().contains("modified"));
        LinearLayout actions = (LinearLayout) content.getChildAt(3);
        Button github = (Button) actions.getChildAt(0);
        assertEquals("GitHub", github.getText().toString());
        assertEquals("Close", ((Button) actions.getChildAt(1)).getText().toString());
        // Nothing behind the check has run: no launcher screen.
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(android.R.id.content))
                .getChildCount());

        // Clicking the first action must both start a view intent for the release page and finish
        // the activity.
        github.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(AppIntegrity.RELEASES, opened.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeQuitsWithoutOpeningAnything() throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        LinearLayout actions = (LinearLayout) refusal(activity).getChildAt(3);
        actions.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        // Close must leave the queue of started activities empty.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void defaultOptionsAreSeededOnceAndNeverOverwritten() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        File options = new File(context.getExternalFilesDir(null), "resot-options.ini");
        // The file must not exist yet, so ensure() seeds it here, and reading it back with a
        // second argument of 0 gives English.
        assertFalse(options.exists());
        DefaultOptions.ensure(context);
        assertEquals(GameLanguage.ENGLISH, GameLanguage.read(options.getParentFile(), 0));

        // Writing a different language by hand and calling ensure() again shows that an existing
        // file is kept byte for byte.
        Files.write(options.toPath(), "[Game]\nLanguage=5\n".getBytes(StandardCharsets.UTF_8));
        DefaultOptions.ensure(context);
        assertEquals("[Game]\nLanguage=5\n",
                new String(Files.readAllBytes(options.toPath()), StandardCharsets.UTF_8));
    }
}
