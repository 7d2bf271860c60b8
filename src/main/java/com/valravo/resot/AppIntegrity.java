/*
 * Verifies the installed APK on a background thread, then returns to the UI thread to either run
 * the caller's continuation or show a blocking dialog. A MODIFIED result offers the release page
 * and closes the activity. Any other untrusted result offers a retry, which runs the whole check
 * again on a fresh thread.
 */
package com.valravo.resot;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;

final class AppIntegrity {
    static final String RELEASES = "https://github.com/example-owner/example-app/releases/latest";

    static void check(Activity activity, Runnable onTrusted) {
        new Thread(() -> {
            ReleaseTrust.Status status = ReleaseTrust.verify(
                    new File(activity.getApplicationInfo().sourceDir), Build.VERSION.SDK_INT);
            activity.runOnUiThread(() -> {
                // Verification can outlast the activity, so a result that arrives after the
                // activity started finishing is dropped instead of being shown on a dead window.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (status == ReleaseTrust.Status.TRUSTED) {
                    onTrusted.run();
                    return;
                }
                boolean modified = status == ReleaseTrust.Status.MODIFIED;
                Runnable primary = modified ? () -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RELEASES)));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    activity.finish();
                } : () -> check(activity, onTrusted);
                String body = modified
                        ? "This APK is modified or is not signed by the official reSOT publisher. " +
                                "Download the original release from GitHub."
                        : "The installed APK could not be read for verification. Please retry.";
                LauncherDialog.show(activity, "reSOT integrity check", body,
                        modified ? "GitHub" : "Retry", primary, "Close", activity::finish, false);
            });
        }, "reSOT-integrity").start();
    }

    private AppIntegrity() {}
}
