package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcPersistenceEntry;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataTableReferenceValue;
import com.zalvevio.data.bioinformatics.metadata.MetadataTableReferenceValue2;

import java.io.ObjectStreamException;
import java.util.List;
import java.util.Objects;

/**
 * A reference to a metadata table.
 *
 * The reference is constructed from the object ID of the table.
 */
public final class MetadataTableReference implements Replaceable {

    /**
     * Creates a metadata table reference from the given object ID.
     *
     * @throws NullPointerException if {@code objectId} is {@code null}
     */
    public static MetadataTableReference fromObjectId(String objectId) {
        return new MetadataTableReference(objectId);
    }

    private final String objectId;

    private MetadataTableReference(String objectId) {
        // Only null is rejected; the ID's format is not checked.
        this.objectId = Objects.requireNonNull(objectId);
    }

    /**
     * Returns the string representation, i.e. object ID, of this table reference.
     *
     * The returned string is therefore suitable for URL representation.
     *
     * @return the string representation of this table reference
     */
    public String asString() {
        return objectId;
    }

    /**
     * Creates a new column reference for the column with the given ID.
     *
     * @param columnId the unique identifier for the column
     * @return a new column reference.
     */
    public MetadataColumnReference columnReference(String columnId) {
        return MetadataColumnReference.newInstance(this, columnId);
    }

    /**
     * Creates a new row reference with the given row identifier.
     *
     * @param rowId the unique identifier for the row
     * @return a new row reference.
     */
    public MetadataRowReference rowReference(long rowId) {
        return MetadataRowReference.newInstance(this, rowId);
    }

    // Java interface

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MetadataTableReference that)) {
            return false;
        }
        return this.objectId.equals(that.objectId);
    }

    @Override
    public int hashCode() {
        return objectId.hashCode();
    }

    @Override
    public String toString() {
        return "MetadataTableReference[" + objectId + "]";
    }

    // Persistence methods

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Always written in the MetadataTableReferenceValue2 form. REPLACER1 only reads older
        // data.
        var value = new MetadataTableReferenceValue2();
        value.objectId = objectId;
        return value;
    }

    /*
     * Legacy replacer for reading old version of MetadataTableReference.
     */
    static final Replacer<?> REPLACER1 = new AbstractReplacer<MetadataTableReferenceValue>(MetadataTableReference.class, MetadataTableReferenceValue.class) {
        @Override
        public Replaceable getReplacementFor(MetadataTableReferenceValue value) {
            try {
                // Older data stored a CLC URL, and the object ID is recovered from its resource
                // path.
                ClcUrl<?> url = ClcUrlFactory.createClcUrl(value.url);
                ClcObjectUrl objectUrl = ClcUrlFactory.castToObjectUrl(url);
                // Throws ClassCastException, not a persistence exception, if the resource is not a
                // ClcPersistenceEntry.
                List<String> path = ((ClcPersistenceEntry) objectUrl.getResource()).getObjectPath();
                // Only a one-element path is accepted. Any other length falls through to the error
                // below.
                if (path.size() == 1) {
                    return new MetadataTableReference(path.get(0));
                }
            } catch (InvalidClcUrlException e) {
                throw new PersistenceExceptionUnchecked(e);
            }
            throw new PersistenceExceptionUnchecked("Invalid url for a metadata table reference");
        }
    };

    /*
     * Replacer for deserializing a MetadataTableReference.
     */
    static final Replacer<?> REPLACER2 = new AbstractReplacer<MetadataTableReferenceValue2>(MetadataTableReference.class, MetadataTableReferenceValue2.class) {
        @Override
        public Replaceable getReplacementFor(MetadataTableReferenceValue2 value) {
            return new MetadataTableReference(value.objectId);
        }
    };

}
