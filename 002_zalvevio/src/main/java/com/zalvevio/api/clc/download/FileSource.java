package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.util.Named;

/**
 * A FileSource is used to get files from any of the supported download {@link #getProtocol } providers.  The download might
 * be created by
 * com.zalvevio.api.clc.download.FileBasedDownloadProvider#create(com.zalvevio.api.clc.download.FileSource).
 *
 * @see com.zalvevio.api.clc.download.FileBasedDownloadProvider
 */
public interface FileSource extends Named {

    /**
     * getProtocol is typically ftp, http or https
     *
     * @return the protocol
     */
    String getProtocol();

    /**
     * location is the url with no protocol prefix or name
     *
     * @return the location.
     */
    String getLocation();

    /**
     * A reference to the source provider who is distributing information.  This is used to make sure that the
     * user of the application is aware of who is actually distributing the file
     *
     * @return the provider
     */
    String getProvider();

    /**
     * Gets the file prefix name inferred from the location. The protocol is
     * always the same for all download types. What follows depends only on the
     * actual download type. E.g., the filename for HTTP is the URI and for FTP
     * it is the part of the URI after the authority
     *
     * @return
     */
    @Override
    default String getName() {
        // There is no colon: "ftp" with "host/pub/a.gz" gives "ftp//host/pub/a.gz". This name also
        // feeds the default temp file name.
        return getProtocol() + "//" + getLocation();
    }

    /**
     * Get the expected size of the download. Used for basic corruption control.
     * @return the size of the file, or -1 if not specified
     */
    default long getSize() {
        // A value of -1 means the size is unknown, and verifyDownload skips its size check for any
        // negative value.
        return -1;
    }

    /**
     * Get the md5sum of the expected download.  Used for basic corruption control.  
     * @return the md5sum for the file or null if not specified.
     */
    default String getMd5() {
        // Null means there is no checksum, so verification skips the md5 step.
        return null;
    }

}
