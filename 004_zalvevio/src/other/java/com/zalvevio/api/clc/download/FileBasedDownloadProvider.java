/*
 * Builds the download implementation for a FileSource by matching its protocol string against
 * "https", "http", "ftp" and "file", and hands each one the shared logger and messenger. One
 * create variant works out the destination itself, while the other uses the caller's. A protocol
 * that matches no case ends in an IllegalArgumentException.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.clc.algorithms.AlgoMessenger;

import java.io.File;

import org.slf4j.Logger;

public class FileBasedDownloadProvider {
    private final Logger log;
    private final AlgoMessenger algoMessenger;

    public FileBasedDownloadProvider(Logger log, AlgoMessenger algoMessenger) {
        this.log = log;
        this.algoMessenger = algoMessenger;
    }

    /**
     * Local target for web downloads, worked out by DownloadUtil from the source's location and
     * name.
     */
    static final File getDefaultDestination(FileSource fileSource) {
        return DownloadUtil.localFile(fileSource.getLocation(), fileSource.getName());
    }

    public ProtocolDownload<File> create(FileSource fileSource) {
        try {
            switch (fileSource.getProtocol()) {
                case "https":
                    return new HttpsDownload(log, algoMessenger, fileSource, getDefaultDestination(fileSource));
                case "http":
                    return new HttpDownload(log, algoMessenger, fileSource, getDefaultDestination(fileSource));
                case "ftp":
                    // No destination is passed here, so when download runs FtpDownload uses a temp
                    // file named after the matched remote file.
                    return new FtpDownload(log, algoMessenger, fileSource);
                case "file":
                    // For the file protocol, the source location itself is used as the file.
                    return new LocalFileDownload(log, algoMessenger, fileSource, new File(fileSource.getLocation()));
                default:
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from a constructor is rethrown as the same object, so it
            // keeps its own message rather than the unknown-protocol one below.
            throw passThroughIllegalArgument(e);
        }
        // Reached only when no case matched; the match is exact and case-sensitive, so "HTTP" ends
        // up here.
        throw new IllegalArgumentException("Nothing known about " + fileSource.getProtocol());
    }

    /**
     * Same dispatch, but every protocol writes to the destination the caller gives.
     */
    public ProtocolDownload<File> create(FileSource fileSource, File destination) {
        try {
            switch (fileSource.getProtocol()) {
                case "https":
                    return new HttpsDownload(log, algoMessenger, fileSource, destination);
                case "http":
                    return new HttpDownload(log, algoMessenger, fileSource, destination);
                case "ftp":
                    return new FtpDownload(log, algoMessenger, fileSource, destination);
                case "file":
                    return new LocalFileDownload(log, algoMessenger, fileSource, destination);
                default:
            }
        } catch (IllegalArgumentException e) {
            throw passThroughIllegalArgument(e);
        }
        throw new IllegalArgumentException("Nothing known about " + fileSource.getProtocol());
    }

    private static IllegalArgumentException passThroughIllegalArgument(IllegalArgumentException e) {
        return e;
    }
}
