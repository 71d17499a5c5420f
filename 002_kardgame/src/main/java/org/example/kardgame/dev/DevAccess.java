/*
 * Holds one process-wide developer flag in static fields, set by signIn and read by isDev; each
 * signIn replaces both the parsed list and the flag.
 */
package org.example.kardgame.dev;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Per-session "am I a developer?" state, decided at sign-in from a comma-separated
 * list of developer usernames (case-insensitive).
 */
public final class DevAccess {

    private static Set<String> devUsers = Set.of();
    private static boolean dev;

    private DevAccess() {}

    public static void signIn(String username, String devUsersCsv) {
        // A null list counts as empty, and entries are trimmed, lowercased and stripped of blanks,
        // so " Dev1 ,,DEV2" gives {dev1, dev2}.
        devUsers = Arrays.stream((devUsersCsv == null ? "" : devUsersCsv).split(",")).map(s -> s.trim().toLowerCase())
                .filter(s -> !s.isEmpty()).collect(Collectors.toSet());
        // A null username is never a developer.
        dev = username != null && devUsers.contains(username.trim().toLowerCase());
    }

    public static boolean isDev() { return dev; }
}
