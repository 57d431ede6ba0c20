/*
 * Compares version strings in a semantic-versioning style. Each string is parsed into numeric core
 * parts and prerelease identifiers, then compared core first and prerelease second.
 */
package com.example.pocketdimension.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class VersionComparator {
    private VersionComparator() {
    }

    public static boolean isNewer(String latest, String current) {
        return compare(latest, current) > 0;
    }

    public static boolean isPrerelease(String version) {
        return parse(version).isPrerelease();
    }

    /**
     * Returns a negative, zero or positive value. Missing core parts count as 0, so 1.2 equals
     * 1.2.0. With equal cores, a version without a prerelease ranks higher, so 1.0.0 beats
     * 1.0.0-rc.1. Among prereleases, a shorter list that is a prefix of the other ranks lower, so
     * 1.0.0-alpha is below 1.0.0-alpha.1.
     */
    public static int compare(String left, String right) {
        ParsedVersion a = parse(left);
        ParsedVersion b = parse(right);

        int maxCore = Math.max(a.core().size(), b.core().size());
        for (int i = 0; i < maxCore; i++) {
            int av = i < a.core().size() ? a.core().get(i) : 0;
            int bv = i < b.core().size() ? b.core().get(i) : 0;
            if (av != bv) {
                return Integer.compare(av, bv);
            }
        }

        if (a.prerelease().isEmpty() && b.prerelease().isEmpty()) {
            return 0;
        }
        if (a.prerelease().isEmpty()) {
            return 1;
        }
        if (b.prerelease().isEmpty()) {
            return -1;
        }

        int maxPrerelease = Math.max(a.prerelease().size(), b.prerelease().size());
        for (int i = 0; i < maxPrerelease; i++) {
            if (i >= a.prerelease().size()) {
                return -1;
            }
            if (i >= b.prerelease().size()) {
                return 1;
            }

            Identifier ai = a.prerelease().get(i);
            Identifier bi = b.prerelease().get(i);
            int cmp = ai.compareTo(bi);
            if (cmp != 0) {
                return cmp;
            }
        }

        return 0;
    }

    /**
     * Trims the text, drops one leading v, cuts off build metadata after '+', then splits at the
     * first '-' into core and prerelease parts. For example, v1.20.4-RC.2+b7 gives core [1, 20, 4]
     * and prerelease [RC, 2].
     */
    private static ParsedVersion parse(String raw) {
        if (raw == null) {
            // A null version parses as empty, which compares like all zeros and is never a
            // prerelease.
            return new ParsedVersion(Collections.emptyList(), Collections.emptyList());
        }

        String version = raw.trim();
        if (version.startsWith("v") || version.startsWith("V")) {
            version = version.substring(1);
        }

        int buildSeparator = version.indexOf('+');
        if (buildSeparator >= 0) {
            version = version.substring(0, buildSeparator);
        }

        String corePart = version;
        String prereleasePart = "";

        int prereleaseSeparator = version.indexOf('-');
        if (prereleaseSeparator >= 0) {
            corePart = version.substring(0, prereleaseSeparator);
            prereleasePart = version.substring(prereleaseSeparator + 1);
        }

        List<Integer> core = new ArrayList<>();
        // Any run of non-digits separates parts, so 1.x yields [1]. The empty token produced by a
        // leading non-digit is skipped, and a part too large for an int is dropped.
        for (String token : corePart.split("[^0-9]+")) {
            if (!token.isEmpty()) {
                try {
                    core.add(Integer.parseInt(token));
                } catch (NumberFormatException ignored) {
                }
            }
        }

        List<Identifier> prerelease = new ArrayList<>();
        if (!prereleasePart.isBlank()) {
            for (String token : prereleasePart.split("[.-]")) {
                if (!token.isBlank()) {
                    prerelease.add(new Identifier(token));
                }
            }
        }

        return new ParsedVersion(core, prerelease);
    }

    private record ParsedVersion(List<Integer> core, List<Identifier> prerelease) {
        boolean isPrerelease() {
            return !prerelease.isEmpty();
        }
    }

    /**
     * One prerelease identifier, lowercased so RC and rc are equal. Numeric identifiers compare by
     * value and rank below textual ones, so beta.2 is below beta.11 and 2 is below alpha. Text
     * compares lexically, so beta is below rc.
     */
    private static final class Identifier implements Comparable<Identifier> {
        private final String raw;
        private final Integer numericValue;

        private Identifier(String raw) {
            this.raw = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
            Integer parsed = null;
            // Only all-digit text that fits in an int becomes numeric. An overflowing value stays
            // null and is compared as text.
            if (!this.raw.isEmpty() && this.raw.chars().allMatch(Character::isDigit)) {
                try {
                    parsed = Integer.parseInt(this.raw);
                } catch (NumberFormatException ignored) {
                }
            }
            this.numericValue = parsed;
        }

        @Override
        public int compareTo(Identifier other) {
            if (other == null) {
                return 1;
            }
            if (this.numericValue != null && other.numericValue != null) {
                return Integer.compare(this.numericValue, other.numericValue);
            }
            if (this.numericValue != null) {
                return -1;
            }
            if (other.numericValue != null) {
                return 1;
            }
            return this.raw.compareTo(other.raw);
        }
    }
}
