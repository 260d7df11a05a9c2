package com.zalvevio.genomics.base.gis.download;

/**
 * The transfer protocol that shall be used.
 */
public enum TransferProtocol {
    /**
     * The constants are lowercase, so name() and valueOf use "ftp", "http" and "file".
     */
    ftp,
    http,
    file;
}
