package com.zalvevio.progene.base.algo.pdbblastdb;

/**
 * Describes the downloadable sequence-to-structure database, as read from its YAML description.
 */
public class SequenceToStructureDatabaseDownloadInfo {

    /**
     * Version of the database
     */
    private String version;
    /**
     * Date the database was created, as written in the description
     */
    private String date;
    /**
     * Download link of the database archive
     */
    private String link;
    /**
     * Size of the archive in bytes
     */
    private long size;
    /**
     * MD5 checksum of the archive
     */
    private String checksum;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    @Override
    public String toString() {
        return "SequenceToStructureDatabaseDownloadInfo [version=" + version + ", date=" + date + ", link=" + link
                + ", size=" + size + ", checksum=" + checksum + "]";
    }
}
