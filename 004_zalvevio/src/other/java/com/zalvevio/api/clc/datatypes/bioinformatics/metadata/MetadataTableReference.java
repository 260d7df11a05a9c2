/*
 * Refers to a metadata table by a non-null object id, which also serves as its string form, its
 * equality key and its serialized content. Row and column references are built from it by pairing
 * the id with a row number or a column name. writeReplace always writes the newer value type
 * holding the id. Two replacers turn stored values back into references: one reads the id
 * directly, the other extracts it from a stored URL.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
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
 * A reference to a {@link MetadataTable}. Can be used by code constructs as a reference to the table. Use
 * {@link MetadataQueryService} to get the actual table if necessary.
 */
public final class MetadataTableReference implements Replaceable {
	private final String objectId;
	
    /**
     * The id is not checked beyond being non-null; MetadataRowReference.fromString passes the text
     * before "?row=" here.
     */
    public static MetadataTableReference fromObjectId(String objectId) {
        return new MetadataTableReference(objectId);
    }
	
	private MetadataTableReference(String objectId) {
		this.objectId = Objects.requireNonNull(objectId);
	}

	/**
	 * Returns the raw id. MetadataRowReference.asString appends "?row=" and the row number to it,
	 * so id "abc" with row 7 gives "abc?row=7".
	 */
	public String asString() {
		return this.objectId;
	}

	public MetadataColumnReference columnReference(String column) {
		return MetadataColumnReference.newInstance(this, column);
	}
	
	public MetadataRowReference rowReference(long rowId) {
		return MetadataRowReference.newInstance(this, rowId);
	}

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MetadataTableReference)) return false;
        MetadataTableReference that = (MetadataTableReference) o;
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

    // Serialization

	@Override
	public void restoreState(final Object stream) throws ObjectStreamException {
		// Objects are restored through the replacers instead, so this path is unsupported.
		throw new UnsupportedOperationException();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
        // Only the second value format is written, so the URL-based format is read back but never
        // produced here.
        MetadataTableReferenceValue2 result = new MetadataTableReferenceValue2();
        result.objectId = objectId;
		return result;
	}

	static final Replacer<?> REPLACER1 = new AbstractReplacer<MetadataTableReferenceValue>(MetadataTableReference.class, MetadataTableReferenceValue.class) {
		@Override
		public Replaceable getReplacementFor(final MetadataTableReferenceValue replaceable) {
			try {
				// The stored URL is parsed and cast to an object URL, and its resource is cast to
				// a persistence entry; a ClassCastException from these casts is not caught.
				ClcPersistenceEntry objectPath = (ClcPersistenceEntry) ClcUrlFactory.castToObjectUrl(ClcUrlFactory.createClcUrl(replaceable.url)).getResource();
				List<?> path = objectPath.getObjectPath();
				// Only a path of exactly one element is accepted, and that element becomes the
				// object id. Any other length is rejected as invalid.
				if (path.size() == 1) {
					return new MetadataTableReference((String) path.get(0));
				} else {
					throw new PersistenceExceptionUnchecked("Invalid url for a metadata table reference");
				}
			} catch (InvalidClcUrlException ex) {
				// URL parse failures are wrapped as unchecked persistence exceptions, because this
				// override declares no checked exceptions.
				throw new PersistenceExceptionUnchecked(ex);
			}
		}
	};

    static final Replacer<?> REPLACER2 = new AbstractReplacer<MetadataTableReferenceValue2>(MetadataTableReference.class, MetadataTableReferenceValue2.class) {
        @Override
        public Replaceable getReplacementFor(final MetadataTableReferenceValue2 replaceable) {
            return new MetadataTableReference(replaceable.objectId);
        }
    };
}
