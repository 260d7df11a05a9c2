/*
 * Pairs each cloud file URL with the local file it was downloaded to, as a collection of
 * CloudDownloadFile entries. fromDownloadMap builds that collection from a URL-to-file map, and
 * getFiles returns the collection the object was built with.
 */
package com.zalvevio.api.base.algo.cloud;

import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Structure for holding information about a collection of downloaded cloud files.
 * Pairs ClcCloudFileUrl with local files, encapsulated together in {@link CloudDownloadFile}s.
 */
public class CloudDownloads {

    private final Collection<CloudDownloadFile> files;

    /**
     * The collection is kept as given, not copied, so later changes made by the caller show
     * through getFiles.
     */
    public CloudDownloads(Collection<CloudDownloadFile> files) {
        this.files = files;
    }

    public Collection<CloudDownloadFile> getFiles() {
        return files;
    }

    @Override
    public String toString() {
        return files.toString();
    }

    /**
     * Creates one entry per map key, in the map's own iteration order; an empty map gives an empty
     * CloudDownloads.
     */
    public static CloudDownloads fromDownloadMap(Map<ClcCloudFileUrl, File> downloadMap) {
        Collection<CloudDownloadFile> files = new ArrayList<>(downloadMap.size());
        for (Map.Entry<ClcCloudFileUrl, File> entry : downloadMap.entrySet()) {
            ClcCloudFileUrl cloudFileUrl = entry.getKey();
            File downloadedFile = entry.getValue();
            files.add(new CloudDownloadFile(cloudFileUrl, downloadedFile));
        }
        return new CloudDownloads(files);
    }
}
