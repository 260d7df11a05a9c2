/*
 * Factory that picks a ProtocolDownload implementation from the source's protocol string (ftp,
 * http, https or file) and gives each one this provider's logger and messenger. Matching is exact
 * and case-sensitive, and any other protocol throws IllegalArgumentException.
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
     * Temp file named after the location's filename, or after source.getName() when the filename
     * ends in .gz; see DownloadUtil.localFile.
     */
    static final File getDefaultDestination(FileSource source) {
        return DownloadUtil.localFile(source.getLocation(), source.getName());
    }

    public ProtocolDownload<File> create(FileSource source) {
        switch (source.getProtocol()) {
            case "ftp":
                // FTP gets no destination here, while http and https get the default temp file.
                return new FtpDownload(log, algoMessenger, source);
            case "http":
                return new HttpDownload(log, algoMessenger, source, getDefaultDestination(source));
            case "https":
                return new HttpsDownload(log, algoMessenger, source, getDefaultDestination(source));
            case "file":
                // For a file source, the location itself is used as the destination path.
                return new LocalFileDownload(log, algoMessenger, source, new File(source.getLocation()));
            default:
                throw new IllegalArgumentException("Nothing known about " + source.getProtocol());
        }
    }

    /**
     * Same dispatch as create(source), but every protocol receives the caller's destination.
     */
    public ProtocolDownload<File> create(FileSource source, File destination) {
        switch (source.getProtocol()) {
            case "ftp":
                return new FtpDownload(log, algoMessenger, source, destination);
            case "http":
                return new HttpDownload(log, algoMessenger, source, destination);
            case "https":
                return new HttpsDownload(log, algoMessenger, source, destination);
            case "file":
                return new LocalFileDownload(log, algoMessenger, source, destination);
            default:
                throw new IllegalArgumentException("Nothing known about " + source.getProtocol());
        }
    }
    
    
}
