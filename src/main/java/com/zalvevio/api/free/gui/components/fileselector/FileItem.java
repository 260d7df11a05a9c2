package com.zalvevio.api.free.gui.components.fileselector;

import com.zalvevio.api.base.util.clcurl.ClcUrl;

/**
 * A file or folder picked in a file selector: where it is, with the facts the selector knew about
 * it. Times are in milliseconds since the epoch (0 when unknown); the size is in bytes (-1 when
 * unknown).
 */
public class FileItem {

    private final ClcUrl<?> fileUrl;
    private final String fileName;
    private final boolean directory;
    private final long creationTime;
    private final long lastModifiedTime;
    private final long size;
    private String contentType;

    public FileItem(ClcUrl<?> fileUrl, String fileName, boolean directory, long creationTime, long lastModifiedTime,
            long size) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.directory = directory;
        this.creationTime = creationTime;
        this.lastModifiedTime = lastModifiedTime;
        this.size = size;
    }

    public ClcUrl<?> getFileUrl() {
        return fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public long getSize() {
        return size;
    }

    /**
     * @return the MIME type of the contents, or null when not known
     */
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public String toString() {
        return String.valueOf(fileUrl);
    }
}
