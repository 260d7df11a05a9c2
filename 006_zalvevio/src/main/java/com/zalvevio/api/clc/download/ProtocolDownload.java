/*
 * Contract for a download from one source, saved locally or read as a decompressed stream; the
 * credential overloads ignore username and password by default.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.process.Activity;

import java.io.InputStream;

public interface ProtocolDownload<T> {

    int download(Activity activity);

    default int download(Activity activity, String username, String password) {
        return download(activity);
    }

    T result();

    InputStream getDecompressedStream(Activity activity);

    default InputStream getDecompressedStream(Activity activity, String username, String password) {
        return getDecompressedStream(activity);
    }

    String sourceLocation();

    void abort();
}
