package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.bioinformatics.metadata.MetadataRowValue2;

import java.util.Arrays;
import java.util.Objects;

/**
 * References to objects managed by a database external to this Metadata Table.
 * <ul>
 * <li>a URL of the object</li>
 * <li>a name for the object</li>
 * <li>an optional role, analogous to a {@link MetadataColumn} role</li>
 * <li>an optional type of object, analogous to a {@link MetadataTable} table type</li>
 * <li>an optional subtype of object appropriate for the database, analogous to 
 * a {@link MetadataTable} subtype</li>
 * <li>an array of path element Strings relative to the URL for the actual object
 * being linked, typically a file</li>
 * </ul>
 *
 */
public class MetadataExternalReference {
    /**
     * URL to the reference, possibly null. 
     */
    private final String url;
    
    /**
     * The name of the external reference.
     */
    private final String name;
    
    /**
     * The role tag or null.
     */
    private final String role;
    
    /**
     * The database type, or null
     */
    private final String type;
    
    /**
     * The database subtype, or null
     */
    private final String subType;
    
    /**
     * The components of a relative path.
     */
    private final String[] relativePath;
    
    /**
     * The path array is stored as given, not copied, so later changes to it show in getters,
     * equals and hashCode.
     */
    public MetadataExternalReference(String url, String name, String role, String type, String subType, String[] path) {
        this.url = url;
        this.name = name;
        this.role = role;
        this.type = type;
        this.subType = subType;
        this.relativePath = path;
    }
    
    /**
     * The path array is shared with the value object rather than copied.
     */
    public MetadataExternalReference(MetadataRowValue2.MetadataTableExternalReferenceValue valueObj) {
        this.url = valueObj.externalUrl;
        this.name = valueObj.externalName;
        this.role = valueObj.role;
        this.type = valueObj.type;
        this.subType = valueObj.subType;
        this.relativePath = valueObj.relativePath;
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
    
    /**
     * Returns the stored array itself; changing it alters this reference's equality and hash.
     */
    public String[] getRelativePath() {
        return relativePath;
    }
    
    /**
     * Inverse of the value-object constructor; the result shares this object's path array.
     */
    MetadataRowValue2.MetadataTableExternalReferenceValue toValueObject() {
        MetadataRowValue2.MetadataTableExternalReferenceValue obj = new MetadataRowValue2.MetadataTableExternalReferenceValue();
        obj.externalUrl = this.url;
        obj.externalName = this.name;
        obj.role = this.role;
        obj.type = this.type;
        obj.subType = this.subType;
        obj.relativePath = this.relativePath;
        return obj;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Arrays.hashCode hashes the path by content, matching Arrays.equals in equals.
        result = prime * result + Arrays.hashCode(relativePath);
        result = prime * result + Objects.hash(name, role, subType, type, url);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a base instance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MetadataExternalReference other = (MetadataExternalReference) obj;
        return Objects.equals(name, other.name) && 
                Arrays.equals(relativePath, other.relativePath) &&
                Objects.equals(role, other.role) && 
                Objects.equals(subType, other.subType) && 
                Objects.equals(type, other.type) && 
                Objects.equals(url, other.url);
    }
}
