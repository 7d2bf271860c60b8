/*
 * start returns at once, so the check does not run through it. checkLatestRelease asks the GitHub
 * releases API for the latest release, reads the body within size and time limits, and parses it
 * as JSON. Only a non-draft, non-prerelease tag that ReleaseVersion.newer ranks above the
 * installed versionName leads to an update offer, posted to the UI thread, whose dialog button
 * opens that release's page.
 */
package com.valravo.resot;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateCheck {
    private static final AtomicBoolean started = new AtomicBoolean();

    static void start(LauncherActivity activity) {
        // Automatic release checks are disabled.
        return;
    }

    private static void checkLatestRelease(LauncherActivity activity) {
        HttpsURLConnection connection = null;
        try {
            String installed = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            connection = (HttpsURLConnection) new URL(
                    "https://api.github.com/repos/example-org/example-project/releases/latest")
                    .openConnection();
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            // Redirects are not followed, so any response other than 200, including a redirect,
            // ends the check silently.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setRequestProperty("User-Agent", "reSOT/" + installed);
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) return;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                long deadline = SystemClock.elapsedRealtime() + 10_000L;
                for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                    // Exceeding 1,048,576 bytes or the 10-second deadline, both checked per chunk,
                    // abandons the check without any offer.
                    if (body.size() + read > 1_048_576
                            || SystemClock.elapsedRealtime() > deadline) return;
                    body.write(buffer, 0, read);
                }
            }
            JSONObject release = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
            String version = release.optString("tag_name");
            // Missing draft or prerelease fields default to true, so a response lacking them is
            // treated as unpublished and ignored.
            if (release.optBoolean("draft", true) || release.optBoolean("prerelease", true)
                    || !ReleaseVersion.newer(version, installed)) return;
            Uri page = Uri.parse(
                    "https://github.com/example-org/example-project/releases/tag/"
                            + version);
            activity.runOnUiThread(() -> {
                // The activity may be finishing or destroyed by the time this posted action runs,
                // and then no dialog is offered.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                activity.offerUpdate(() -> LauncherDialog.show(activity,
                        activity.getString(R.string.update_title),
                        activity.getString(R.string.update_message, version),
                        activity.getString(R.string.update_button),
                        () -> {
                            // If no app can view the release page, the ActivityNotFoundException
                            // is swallowed and the button does nothing.
                            try {
                                activity.startActivity(new Intent(
                                        Intent.ACTION_VIEW, page));
                            } catch (ActivityNotFoundException ignored) {}
                        }, activity.getString(R.string.update_close), null, true));
            });
        } catch (Exception error) {
            // Opportunistic check only; update lookup never interrupts startup.
            System.err.println("[UPDATE] Check unavailable: " + error.getClass().getSimpleName());
        } finally {
            // Disconnecting in finally releases the connection on every exit path, including the
            // early returns.
            if (connection != null) connection.disconnect();
        }
    }

    private UpdateCheck() {}
}
