/*
 * Reads and writes the game language, stored as Language= in the [Game] section of the options
 * file, and defines the supported codes, their labels and the cycling order. read falls back on
 * any problem. write rewrites the whole file through a temporary file and reports success as a
 * boolean.
 */
package com.valravo.resot;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

final class GameLanguage {
    static final int ENGLISH = 1;
    static final int SPANISH = 5;

    static boolean supported(int language) {
        // Codes 1, 3, 4, 5 and 6 are accepted, and label maps them to English, German, French,
        // Spanish and Italian.
        return language == ENGLISH || language == 3 || language == 4 || language == SPANISH
                || language == 6;
    }

    static String label(int language, Context context) {
        switch (language) {
            case 3: return context.getString(R.string.language_german);
            case 4: return context.getString(R.string.language_french);
            case SPANISH: return context.getString(R.string.language_spanish);
            case 6: return context.getString(R.string.language_italian);
            // Unknown codes are labelled English.
            default: return context.getString(R.string.language_english);
        }
    }

    static int next(int language) {
        // Cycles through 1, 4, 5, 3, 6 and back to 1; any other value restarts at 1.
        if (language == ENGLISH) return 4;
        if (language == 4) return SPANISH;
        if (language == SPANISH) return 3;
        if (language == 3) return 6;
        return ENGLISH;
    }

    static int read(File dataDir, int fallback) {
        File file = new File(dataDir, "resot-options.ini");
        if (!file.isFile()) return fallback;
        try {
            boolean inGame = false;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                // Any bracketed line starts a new section, and only [Game], matched
                // case-insensitively, enables the key match.
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    inGame = "[Game]".equalsIgnoreCase(trimmed);
                } else if (inGame && trimmed.regionMatches(true, 0, "Language=", 0, 9)) {
                    int language = Integer.parseInt(trimmed.substring(9).trim());
                    // The first Language key decides, so a later line is never consulted. An
                    // unsupported or non-numeric value yields the fallback.
                    return supported(language) ? language : fallback;
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        return fallback;
    }

    static boolean write(File dataDir, int language) {
        if (!supported(language)) return false;
        File file = new File(dataDir, "resot-options.ini");
        File temporary = new File(dataDir, "resot-options.ini.tmp");
        try {
            List<String> lines = file.isFile()
                    ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
                    : new ArrayList<>();
            List<String> updated = new ArrayList<>(lines.size() + 2);
            boolean inGame = false;
            boolean written = false;
            boolean hasGame = false;
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    // A [Game] section without a Language key gets one inserted just before the
                    // next section header.
                    if (inGame && !written) {
                        updated.add("Language=" + language);
                        written = true;
                    }
                    inGame = "[Game]".equalsIgnoreCase(trimmed);
                    hasGame |= inGame;
                    updated.add(line);
                } else if (inGame && trimmed.regionMatches(true, 0, "Language=", 0, 9)) {
                    // The first key is replaced in place, and later Language keys in [Game]
                    // sections are dropped, leaving one.
                    if (!written) updated.add("Language=" + language);
                    written = true;
                } else {
                    updated.add(line);
                }
            }
            if (inGame && !written) updated.add("Language=" + language);
            if (!hasGame) {
                // Without a [Game] section, one is appended after a blank line unless the file is
                // empty or already ends blank. For example, [Video] and Scale=2 gain a blank line,
                // [Game] and Language=5.
                if (!updated.isEmpty() && !updated.get(updated.size() - 1).isEmpty()) updated.add("");
                updated.add("[Game]");
                updated.add("Language=" + language);
            }
            // Writing to a temporary file and then renaming it keeps a half-written file from
            // replacing the options. A plain replace is used where atomic moves are unsupported.
            Files.write(temporary.toPath(), updated, StandardCharsets.UTF_8);
            try {
                Files.move(temporary.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException atomicUnavailable) {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException failed) {
            // On failure the temporary file is removed and false is returned.
            try { Files.deleteIfExists(temporary.toPath()); } catch (IOException ignored) {}
            return false;
        }
    }

    private GameLanguage() {}
}
