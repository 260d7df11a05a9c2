package com.zalvevio.api.clc.download;

import java.util.Date;

/**
 * A CheckedFileSource is a way to keep extra information about a download.  For example a target file put on an ftp server, which is left unchanged after the first download,
 * but still want to be able to check if the original file has been modified since the last download.  Some protocols do contain the last modified date, but not all does.
 * 
 * 
 * @see #getLastModified() 
 * @param <T> 
 */
public class CheckedFileSource<T extends FileSource> implements FileSource {

    private final T originalSource;
    /**
     * This replaces the original location. Name, protocol, provider and md5 still come from
     * originalSource.
     */
    private final String resolvedLocation;
    private final long size;
    private final long lastModified;

    CheckedFileSource(T originalSource, String resolvedLocation, long size, Date lastModified) {
        // The Date is turned into epoch milliseconds; a null Date throws NullPointerException.
        this(originalSource, resolvedLocation, size, lastModified.getTime());
    }

    CheckedFileSource(T originalSource, String resolvedLocation, long size, long lastModified) {
        this.originalSource = originalSource;
        this.resolvedLocation = resolvedLocation;
        this.size = size;
        this.lastModified = lastModified;
    }

    @Override
    public String getName() {
        return originalSource.getName();
    }

    @Override
    public String getProtocol() {
        return originalSource.getProtocol();
    }

    @Override
    public String getLocation() {
        return resolvedLocation;
    }

    @Override
    public String getProvider() {
        return originalSource.getProvider();
    }

    @Override
    public long getSize() {
        // This is the size captured at construction, not originalSource's, and verifyDownload
        // checks against it. A negative value turns that check off.
        return size;
    }

    @Override
    public String getMd5() {
        return originalSource.getMd5();
    }

    /**
     * Getting the lastModified
     * 
     * @return The last modified, epoch time in milliseconds
     * @see java.util.Date#getTime() 
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * The source whose name, protocol, provider and md5 this source uses
     * @return 
     */
    public T getOriginalSource() {
        return originalSource;
    }

}
