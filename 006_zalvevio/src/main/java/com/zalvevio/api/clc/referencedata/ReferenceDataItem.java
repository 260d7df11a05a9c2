package com.zalvevio.api.clc.referencedata;

/**
 * A reference data item is one of the smallest units of the reference data
 * concept in the workbench. A reference data item contains the URL to the file.
 * The URL can be relative, in which case it will depend on the location 
 * (for example, referring to a different root folder on the local file system).
 */
public interface ReferenceDataItem extends ReferenceDataEqualityKeyable {

    public String getName();
    
    public boolean isAvailable(ReferenceDataLocation location);

    /**
     * A relative URL depends on the location. getUrl() without a location cannot apply that
     * resolution.
     */
    public String getUrl(ReferenceDataLocation location);

    public String getUrl();

    @Override
    public ItemEqualityKey getEqualityKey();

    /**
     * Key used for equality comparison of two items, including persistent keys.
     */
    public interface ItemEqualityKey extends ReferenceDataEqualityKey {
    }

}
