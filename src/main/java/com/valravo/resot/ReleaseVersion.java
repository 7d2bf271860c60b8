/*
 * Parses version strings of three dotted numbers, optionally prefixed with v or reSOTv, and
 * decides whether one version is newer than another.
 */
package com.valravo.resot;

final class ReleaseVersion {
    static int[] parse(String value) {
        if (value == null
                || !value.matches("(?:reSOTv|v)?[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")) {
            return null;
        }
        String[] parts = value.replaceFirst("^(?:reSOTv|v)", "").split("\\.");
        return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2]) };
    }

    static boolean newer(String candidate, String installed) {
        int[] latest = parse(candidate);
        int[] current = parse(installed);
        if (latest == null || current == null) return false;
        // Compares major, then minor, then patch; v1.10.0 against 1.9.3 is newer at index 1, while
        // equal versions or unparsable input give false.
        for (int index = 0; index < 3; ++index) {
            if (latest[index] != current[index]) return latest[index] > current[index];
        }
        return false;
    }

    private ReleaseVersion() {}
}
