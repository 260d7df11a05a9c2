package com.zalvevio.api.base.algo.cloud;

import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;

import java.io.File;

/**
 * Encapsulates a pair of cloud URL and a local file this URL was downloaded to.
 */
public class CloudDownloadFile {

    //
    // Fields
    //

    private final ClcCloudFileUrl cloudFileUrl;
    private final File downloadedFile;

    //
    // Constructors
    //

    public CloudDownloadFile(ClcCloudFileUrl cloudFileUrl, File downloadedFile) {
        // Both values are stored as given, with no null check.
        this.cloudFileUrl = cloudFileUrl;
        this.downloadedFile = downloadedFile;
    }

    //
    // Getters
    //

    public ClcCloudFileUrl getCloudFileUrl() {
        return cloudFileUrl;
    }

    public File getDownloadedFile() {
        return downloadedFile;
    }

    //
    // Other
    //

    @Override
    public String toString() {
        // String concatenation renders a null URL or file as "null" rather than throwing.
        return cloudFileUrl + " to " + downloadedFile;
    }
}
