/*
 * Loads the resot_launcher native library on first use and declares its identify entry point.
 */
package com.valravo.resot;

final class Native {
    static {
        System.loadLibrary("resot_launcher");
    }

    private Native() {}

    static native String[] identify(String isoPath);
}
