/*
 * Holds the outcome of a reference-data download: a list of per-entity download records, a numeric
 * size and a text description of that size. getErrors and hasErrors walk the entity list and
 * gather or test each entity's download exceptions, so the list must be non-null before either is
 * called. equals, hashCode and toString cover all three fields, and a null field counts as equal
 * only to another null. Setters replace fields freely, and getters return the stored references,
 * so callers share the same list.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.model;

import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.util.ArrayList;
import java.util.List;

public class DownloadReferenceResult {

    private List<ReferenceDataDownLoadedEntity> referenceDataDownLoaded;
    private long downloadSize;
    private String downloadSizeDescription;

    public DownloadReferenceResult(List<ReferenceDataDownLoadedEntity> referenceDataDownLoaded, long downloadSize, String downloadSizeDescription) {
        this.referenceDataDownLoaded = referenceDataDownLoaded;
        this.downloadSize = downloadSize;
        this.downloadSizeDescription = downloadSizeDescription;
    }

    public DownloadReferenceResult() {
        // The defaults are an empty list, size 0 and description "0", so getErrors and hasErrors
        // work straight away. With these defaults hashCode works out as 31 for the size, then
        // 31*31+48=1009 for "0", then 1009*31+1=31280 for the empty list.
        this(new ArrayList<ReferenceDataDownLoadedEntity>(), 0, "0");
    }

    public List<ReferenceDataDownLoadedEntity> getReferenceDataDownLoaded() {
        return referenceDataDownLoaded;
    }

    public void setReferenceDataDownLoaded(List<ReferenceDataDownLoadedEntity> referenceDataDownLoaded) {
        this.referenceDataDownLoaded = referenceDataDownLoaded;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public String getDownloadSizeDescription() {
        return downloadSizeDescription;
    }

    public void setDownloadSizeDescription(String downloadSizeDescription) {
        this.downloadSizeDescription = downloadSizeDescription;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit size into an int by XOR-ing its high and low halves, the same mix
        // Long.hashCode uses. For example, a size of 5 contributes 5, while 1L<<32 contributes 1.
        result = prime * result + (int) (downloadSize ^ (downloadSize >>> 32));
        result = prime * result + ((downloadSizeDescription == null) ? 0 : downloadSizeDescription.hashCode());
        result = prime * result + ((referenceDataDownLoaded == null) ? 0 : referenceDataDownLoaded.hashCode());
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
        if (getClass() != obj.getClass())
            return false;
        DownloadReferenceResult other = (DownloadReferenceResult) obj;
        if (downloadSize != other.downloadSize)
            return false;
        if (downloadSizeDescription == null) {
            if (other.downloadSizeDescription != null)
                return false;
        } else if (!downloadSizeDescription.equals(other.downloadSizeDescription))
            return false;
        if (referenceDataDownLoaded == null) {
            if (other.referenceDataDownLoaded != null)
                return false;
        } else if (!referenceDataDownLoaded.equals(other.referenceDataDownLoaded))
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "DownloadReferenceResult [referenceDataDownLoaded="
                + referenceDataDownLoaded + ", downloadSize=" + downloadSize
                + ", downloadSizeDescription=" + downloadSizeDescription + "]";
    }

    /**
     * Flattens the download exceptions of every entity into one new list, in list order. The
     * result is empty when no entity reports any, and the loop throws NullPointerException if the
     * entity list is null.
     */
    public List<ThinException> getErrors() {
        List<ThinException> result = new ArrayList<>();

        for (ReferenceDataDownLoadedEntity rdd : referenceDataDownLoaded){
            result.addAll(rdd.getDownloadExceptions());

        }

        return result;

    }

    /**
     * Stops at the first entity whose exception collection is non-empty, so it agrees with
     * getErrors().isEmpty() without building the combined list.
     */
    public boolean hasErrors() {

        for (ReferenceDataDownLoadedEntity rdd : referenceDataDownLoaded){
            if ( ! rdd.getDownloadExceptions().isEmpty()){
                return true;

            }

        }

        return false;

    }

}
