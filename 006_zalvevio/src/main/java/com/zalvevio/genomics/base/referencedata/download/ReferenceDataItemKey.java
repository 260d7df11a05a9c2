/*
 * Value key that identifies a reference-data item by path and target name, used to find an active
 * job already downloading the same item. equals and hashCode both use exactly these two fields and
 * accept nulls through the commons-lang builders, so keys with equal strings match. toString joins
 * the two with a slash.
 */
package com.zalvevio.genomics.base.referencedata.download;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

class ReferenceDataItemKey {

    private final String path;
    private final String targetName;

    public ReferenceDataItemKey(String path, String targetName) {
        this.path = path;
        this.targetName = targetName;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(path).append(targetName).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ReferenceDataItemKey) {
            ReferenceDataItemKey that = (ReferenceDataItemKey)obj;
            return new EqualsBuilder().append(this.path, that.path).append(this.targetName, that.targetName).isEquals();
        }
        return false;
    }

    @Override
    public String toString() {
        return this.path + "/" + this.targetName;
    }
}
