/*
 * Holds a reference to external data described by url, name, role, type, subType and a relative
 * path of segments. It converts to and from MetadataTableExternalReferenceValue, the serializable
 * form, and the constructor and toValueObject copy the same six fields in opposite directions. The
 * relativePath array is shared with the caller and the value object rather than copied. Mutating
 * that array therefore changes equals and hashCode for every holder of it.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.bioinformatics.metadata.MetadataRowValue2.MetadataTableExternalReferenceValue;

import java.util.Arrays;
import java.util.Objects;

public class MetadataExternalReference {

    private final String url;
    private final String name;
    private final String role;
    private final String type;
    private final String subType;
    private final String[] relativePath;

    public MetadataExternalReference(String url, String name, String role, String type, String subType, String[] relativePath) {
        this.url = url;
        this.name = name;
        this.role = role;
        this.type = type;
        this.subType = subType;
        this.relativePath = relativePath;
    }
    
    /**
     * The value object's externalUrl and externalName fields feed url and name, while the other
     * four fields keep their names.
     */
    public MetadataExternalReference( MetadataTableExternalReferenceValue value ){
        this.url = value.externalUrl;
        this.name = value.externalName;
        this.role = value.role;
        this.type = value.type;
        this.subType = value.subType;
        this.relativePath = value.relativePath;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public String[] getRelativePath() {
        return relativePath;
    }

    /**
     * Convert this external reference object into a representation that can be
     * serialized into Metadata
     *
     * @return representation as {@link MetadataTableExternalReferenceValue}
     */
    MetadataTableExternalReferenceValue toValueObject() {
        MetadataTableExternalReferenceValue $ = new MetadataTableExternalReferenceValue();
        $.externalUrl = url;
        $.externalName = name;
        $.role = role;
        $.type = type;
        $.subType = subType;
        $.relativePath = relativePath;
        return $;
    }

    /**
     * Hashes the array by content, matching Arrays.equals in equals, so references with equal
     * paths in different arrays land in the same bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(relativePath);
        result = prime * result + Objects.hash(name, role, subType, type, url);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match means an instance of a subclass never equals an instance of this
        // class.
        if (getClass() != obj.getClass())
            return false;
        MetadataExternalReference other = (MetadataExternalReference) obj;
        return Objects.equals(name, other.name) &&
               Arrays.equals(relativePath, other.relativePath) &&
               Objects.equals(role, other.role) &&
               Objects.equals(subType, other.subType) &&
               Objects.equals(type, other.type) &&
               Objects.equals(url, other.url);
    }

}
