package com.zalvevio.api.base.algo.cloud;

/**
 * Interface to implement on an algorithm which can use information
 * about the files that were downloaded for cloud URLs. When the
 * algorithm is executed, if it implements this interface, the
 * {@link #setCloudDownloads(CloudDownloads)} method will be
 * called with downloaded cloud URLs information.
 */
public interface CloudDownloadAwareAlgo {

    /**
     * Set the downloaded cloud files necessary for this algo.
     */
    void setCloudDownloads(CloudDownloads cloudDownloads);
}
