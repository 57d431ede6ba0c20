/*
 * Immutable pair of a version string and a download URL, both set once by the constructor and
 * returned unchanged by the two getters.
 */
package com.example.pocketdimension.update;

/**
 * The version ModrinthUpdateChecker chose and where to download it.
 */
public final class UpdateCheckResult {
    private final String latestVersion;
    private final String downloadUrl;

    public UpdateCheckResult(String latestVersion, String downloadUrl) {
        this.latestVersion = latestVersion;
        this.downloadUrl = downloadUrl;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
