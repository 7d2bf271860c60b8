package org.apkvision.port135106;

import android.app.Activity;

/**
 * Stand-in for an outside entry hook that LauncherActivity calls first; no registry serves it and
 * its real behaviour is unknown. It does nothing visible.
 */
public final class Entry {
    private Entry() {}

    public static void show(Activity activity) {
    }
}
