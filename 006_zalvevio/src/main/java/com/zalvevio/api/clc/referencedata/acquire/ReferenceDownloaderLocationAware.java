package com.zalvevio.api.clc.referencedata.acquire;

/**
 * Callbacks implementing this interface will download files to a location that might be local or remote.
 */
public interface ReferenceDownloaderLocationAware {

    /**
     * Will the downloader download to a remote location. Thus, the client should probably not assume that the
     * downloaded files are available locally.
     * 
     * @return Should the files be available remotely.
     */
    boolean isServer();

}
