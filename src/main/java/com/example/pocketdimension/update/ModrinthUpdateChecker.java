/*
 * Asks the Modrinth API for a project's version list and picks the version, with a download link,
 * that should be offered to a server running a given current version. fetchLatest reads the JSON
 * body as text and pulls fields out with regular expressions. It cuts the body into version
 * objects, keeps listed ones that have a version number, and takes each one's download from its
 * files array. selectVersion then chooses between the newest release and the newest prerelease
 * using VersionComparator. HTTP errors and an empty selection are thrown as exceptions.
 */
package com.example.pocketdimension.update;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModrinthUpdateChecker {
    /**
     * A JSON string, and objects nested up to one, two and three deep (a version holds files, a
     * file holds hashes), so braces inside strings and inner objects do not end the match.
     */
    private static final String STRING = "\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\"";
    /**
     * Possessive quantifiers never give characters back, which stops the alternation between
     * strings and plain text from backtracking across long bodies.
     */
    private static final String OBJECT_1 = "\\{[^{}\"]*+(?:" + STRING + "[^{}\"]*+)*+\\}";
    private static final String OBJECT_2 = "\\{[^{}\"]*+(?:(?:" + STRING + "|" + OBJECT_1 + ")[^{}\"]*+)*+\\}";
    private static final String OBJECT_3 = "\\{[^{}\"]*+(?:(?:" + STRING + "|" + OBJECT_2 + ")[^{}\"]*+)*+\\}";
    /**
     * A whole version object followed by `,` or `]`. trimObject later strips that trailing
     * separator.
     */
    private static final Pattern VERSION_OBJECT_PATTERN = Pattern.compile(OBJECT_3 + " *(?:,|])");
    private static final Pattern VERSION_NUMBER_FIELD = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern VERSION_TYPE_FIELD = Pattern.compile("\"version_type\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern STATUS_FIELD = Pattern.compile("\"status\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * The lazy group stops at the first closing bracket after the files key, so it captures the
     * whole files array only when no bracket occurs inside it.
     */
    private static final Pattern FILES_ARRAY_FIELD = Pattern.compile("\"files\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL);
    /**
     * Each file is matched as an object nested two deep, so its hashes object stays inside the
     * match. The match must be followed by a comma or by the end of the captured array text.
     */
    private static final Pattern FILE_OBJECT_PATTERN = Pattern.compile(OBJECT_2 + " *(?:,|$)");
    private static final Pattern PRIMARY_FIELD = Pattern.compile("\"primary\"\\s*:\\s*(true|false)");
    private static final Pattern URL_FIELD = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"");

    private final String projectSlug;
    private final String projectPageUrl;

    public ModrinthUpdateChecker(String projectSlug, String projectPageUrl) {
        this.projectSlug = projectSlug;
        this.projectPageUrl = projectPageUrl;
    }

    public UpdateCheckResult fetchLatest(String currentVersion) throws Exception {
        // The API address can be pointed elsewhere (a local server in tests) with a system property.
        URL url = new URL(System.getProperty("tomeofechoes.modrinth-api", "https://api.modrinth.com/v2")
                + "/project/" + projectSlug + "/version");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // Five-second connect and read limits. A timeout surfaces as an IOException thrown to the
        // caller.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestProperty("User-Agent", "TomeOfEchoes-UpdateChecker");

        int code = conn.getResponseCode();
        // Any status outside 2xx is reported as an exception instead of parsing an error body.
        if (code < 200 || code >= 300) {
            throw new IllegalStateException("Modrinth HTTP " + code);
        }

        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so the body is joined into one line before
                // matching.
                sb.append(line);
            }
        }

        String body = sb.toString();
        List<VersionEntry> entries = new ArrayList<>();

        Matcher versionMatcher = VERSION_OBJECT_PATTERN.matcher(body);
        while (versionMatcher.find()) {
            String object = trimObject(versionMatcher.group());
            String versionType = findField(VERSION_TYPE_FIELD, object);
            String status = findField(STATUS_FIELD, object);
            // Entries without a status fail this test too, since equalsIgnoreCase(null) is false.
            if (!"listed".equalsIgnoreCase(status)) {
                continue;
            }

            String versionNumber = findField(VERSION_NUMBER_FIELD, object);
            if (versionNumber == null || versionNumber.isBlank()) {
                continue;
            }

            String downloadUrl = findPrimaryFileUrl(object);
            if (downloadUrl == null || downloadUrl.isBlank()) {
                // With no usable file URL, the project page is offered as the download instead.
                downloadUrl = projectPageUrl;
            }

            entries.add(new VersionEntry(versionNumber.trim(), versionType == null ? "release" : versionType.trim(), downloadUrl));
        }

        VersionEntry selected = selectVersion(entries, currentVersion);
        if (selected == null) {
            throw new IllegalStateException("Could not parse a suitable latest version from Modrinth response");
        }

        return new UpdateCheckResult(selected.version(), selected.downloadUrl());
    }

    /**
     * A null current version parses as stable, so the newest release is chosen.
     */
    public UpdateCheckResult fetchLatest() throws Exception {
        return fetchLatest(null);
    }

    /**
     * A stable current version always gets the newest release, even an older one, or null when no
     * releases exist. A prerelease current version can move to a newer prerelease. For example,
     * with 1.2.0-beta.1 current, releases up to 1.1.0 and 1.2.0-beta.2 listed, the release is not
     * newer, so beta.2 is returned.
     */
    private static VersionEntry selectVersion(List<VersionEntry> entries, String currentVersion) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }

        boolean currentPrerelease = VersionComparator.isPrerelease(currentVersion);
        VersionEntry newestRelease = newestOfType(entries, true);

        if (!currentPrerelease) {
            return newestRelease;
        }

        if (newestRelease != null && VersionComparator.isNewer(newestRelease.version(), currentVersion)) {
            return newestRelease;
        }

        VersionEntry newestPrerelease = newestOfType(entries, false);
        if (newestPrerelease != null && VersionComparator.isNewer(newestPrerelease.version(), currentVersion)) {
            return newestPrerelease;
        }

        // When nothing is newer than the current version, the newest release wins, otherwise the
        // newest prerelease.
        return newestRelease != null ? newestRelease : newestPrerelease;
    }

    /**
     * Keeps the highest version of the chosen kind. With releaseOnly false, every non-release type
     * such as beta or alpha counts. The strict comparison keeps the first of equal versions.
     */
    private static VersionEntry newestOfType(List<VersionEntry> entries, boolean releaseOnly) {
        VersionEntry newest = null;
        for (VersionEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            boolean isRelease = "release".equalsIgnoreCase(entry.versionType());
            if (releaseOnly != isRelease) {
                continue;
            }
            if (newest == null || VersionComparator.compare(entry.version(), newest.version()) > 0) {
                newest = entry;
            }
        }
        return newest;
    }

    /**
     * Removes the separator matched after an object by VERSION_OBJECT_PATTERN or
     * FILE_OBJECT_PATTERN, so "{...} ]" becomes "{...}".
     */
    private static String trimObject(String rawObject) {
        String result = rawObject.trim();
        if (result.endsWith(",")) {
            result = result.substring(0, result.length() - 1);
        }
        if (result.endsWith("]")) {
            result = result.substring(0, result.length() - 1).trim();
        }
        return result;
    }

    private static String findField(Pattern pattern, String input) {
        Matcher matcher = pattern.matcher(input);
        // Returns group 1 of the first match anywhere in the input, or null when there is none.
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Returns the URL of the first file marked primary, otherwise the first file that has a URL.
     * It returns null when there is no files array or no URL.
     */
    private static String findPrimaryFileUrl(String versionObject) {
        Matcher filesMatcher = FILES_ARRAY_FIELD.matcher(versionObject);
        if (!filesMatcher.find()) {
            return null;
        }

        String filesArray = filesMatcher.group(1);
        Matcher fileMatcher = FILE_OBJECT_PATTERN.matcher(filesArray);
        String firstUrl = null;

        while (fileMatcher.find()) {
            String fileObject = trimObject(fileMatcher.group());
            String url = findField(URL_FIELD, fileObject);
            if (url == null || url.isBlank()) {
                continue;
            }

            if (firstUrl == null) {
                firstUrl = url;
            }

            String primary = findField(PRIMARY_FIELD, fileObject);
            if ("true".equalsIgnoreCase(primary)) {
                return url;
            }
        }

        return firstUrl;
    }

    private record VersionEntry(String version, String versionType, String downloadUrl) {
    }
}
