/*
 * Holds a source OnlineReferenceDataFile and a destination sub-path string as a mutable pair with
 * value semantics. equals and hashCode cover both fields and handle null on either side. An
 * instance can therefore act as a key in a hash-based collection, as long as neither field is
 * changed after insertion, because a setter call changes the hash.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.model;

import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceDataFile;

public class ReferenceDataDownLoadEntity {

    private OnlineReferenceDataFile sourceOnlineReferenceDataFile;
    private String destinationReferenceDataSubPath;

    public ReferenceDataDownLoadEntity() {
        // The no-argument form fills both fields with non-null values, a fresh
        // OnlineReferenceDataFile and an empty path. Its getters then return null only if a setter
        // later supplies null.
        this(new OnlineReferenceDataFile(), "");
    }

    /**
     * Stores the arguments as given, with no null check. A null file or path is allowed, and
     * equals treats it as equal only to another null.
     */
    public ReferenceDataDownLoadEntity(
            OnlineReferenceDataFile sourceOnlineReferenceDataFile,
            String destinationReferenceDataSubPath) {
        super();
        this.sourceOnlineReferenceDataFile = sourceOnlineReferenceDataFile;
        this.destinationReferenceDataSubPath = destinationReferenceDataSubPath;
    }



    public OnlineReferenceDataFile getSourceOnlineReferenceDataFile() {
        return sourceOnlineReferenceDataFile;
    }

    public void setSourceOnlineReferenceDataFile(
            OnlineReferenceDataFile sourceOnlineReferenceDataFile) {
        this.sourceOnlineReferenceDataFile = sourceOnlineReferenceDataFile;
    }

    public String getDestinationReferenceDataSubPath() {
        return destinationReferenceDataSubPath;
    }

    public void setDestinationReferenceDataSubPath(
            String destinationReferenceDataSubPath) {
        this.destinationReferenceDataSubPath = destinationReferenceDataSubPath;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the path first and the file second, as result = 31*(31*1 + pathHash) + fileHash.
        // With a null path and a null file the hash is 31*31 = 961.
        result = prime * result
                + ((destinationReferenceDataSubPath == null) ? 0 : destinationReferenceDataSubPath.hashCode());
        result = prime
                * result
                + ((sourceOnlineReferenceDataFile == null) ? 0 : sourceOnlineReferenceDataFile
                        .hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass carrying the same fields is never equal to
        // this type.
        if (getClass() != obj.getClass())
            return false;
        ReferenceDataDownLoadEntity other = (ReferenceDataDownLoadEntity) obj;
        if (destinationReferenceDataSubPath == null) {
            if (other.destinationReferenceDataSubPath != null)
                return false;
        } else if (!destinationReferenceDataSubPath
                .equals(other.destinationReferenceDataSubPath))
            return false;
        if (sourceOnlineReferenceDataFile == null) {
            if (other.sourceOnlineReferenceDataFile != null)
                return false;
        } else if (!sourceOnlineReferenceDataFile
                .equals(other.sourceOnlineReferenceDataFile))
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "ReferenceDataDownloadEntity [sourceOnlineReferenceDataFile="
                + sourceOnlineReferenceDataFile
                + ", destinationReferenceDataSubPath="
                + destinationReferenceDataSubPath + "]";
    }

}
