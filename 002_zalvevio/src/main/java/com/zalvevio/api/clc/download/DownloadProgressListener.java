/*
 * Callbacks through which a download reports its start, the bytes it transfers and how it ended.
 */
package com.zalvevio.api.clc.download;

public interface DownloadProgressListener {

    void transferred(int bytes);

    void started();

    void failed();

    void completed();

    void aborted();
}
