package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataRowReferenceValue;

import java.io.ObjectStreamException;
import java.util.Objects;

/**
 * Reference to one row in one {@link MetadataTableReference}.
 * Code constructs may accept this object as a representation of the combination of a metadata table and row id.
 */
public final class MetadataRowReference implements Replaceable {
	private final MetadataTableReference tableReference;
	private final long rowId;

	private static final String ROW_QUERY = "?row=";
	
	/**
	 * Create object from value returned by #asString
	 * @param string value
	 */
	public static MetadataRowReference fromString(final String string) {
		// lastIndexOf splits at the final marker, so a table id that itself contains "?row=" still
		// parses. Example: "abc?row=12" gives table "abc" and row 12.
		final int index = string.lastIndexOf(ROW_QUERY);
		if (index < 0) {
			throw new IllegalArgumentException("Invalid row reference string: "+string);
		}
		final String tableReferenceString = string.substring(0, index);
		final String rowIdString = string.substring(index+ROW_QUERY.length());
		final long rowId;
		try {
			// An empty, non-numeric or out-of-range row id throws NumberFormatException, rethrown
			// as IllegalArgumentException.
			rowId = Long.parseLong(rowIdString);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Invalid row query: "+rowIdString, ex);
		}
		return new MetadataRowReference(MetadataTableReference.fromObjectId(tableReferenceString), rowId);
	}
	
	public static MetadataRowReference newInstance(MetadataTableReference tableReference, long rowId) {
		return new MetadataRowReference(tableReference, rowId);
	}
	
	private MetadataRowReference(final MetadataTableReference table, final long rowId) {
		// The table is required. The row id may be any long, including negative values.
		this.tableReference = Objects.requireNonNull(table);
		this.rowId = rowId;
	}

	/**
	 * The table reference that this object represents a row in.
	 */
	public MetadataTableReference tableReference() {
		return tableReference;
	}
	
	/**
	 * The row id that this object specifies.
	 */
	public long rowId() {
		return rowId;
	}
	
	/**
	 * Create a string representation. Can be used to recreate the object (see #fromString).
	 * 
	 * This representation is not safe to use in file paths etc.
	 */
	public String asString() {
		// fromString parses this form back, splitting at the last "?row=".
		return tableReference.asString()+ROW_QUERY+rowId;
	}

	/**
	 * Create an association between the row and an object in the project.
	 */
	public MetadataAssociation association(MetadataRole role) {
		return MetadataAssociation.newInstance(this, role);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof MetadataRowReference)) return false;
		MetadataRowReference that = (MetadataRowReference) o;
		return this.tableReference.equals(that.tableReference)
				&& this.rowId == that.rowId;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(tableReference, rowId);
	}
	
	@Override
	public String toString() {
		return "MetadataRowReference["+tableReference+", "+rowId+"]";
	}
	
	
	// Serialization
	
	@Override
	public void restoreState(final Object stream) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		MetadataRowReferenceValue result = new MetadataRowReferenceValue();
		result.tableReference = this.tableReference;
		result.rowId = this.rowId;
		return result;
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<MetadataRowReferenceValue>(MetadataRowReference.class, MetadataRowReferenceValue.class) {
		@Override
		public Replaceable getReplacementFor(final MetadataRowReferenceValue replaceable) {
			// The stored table reference is assumed to be a MetadataTableReference. Any other type
			// throws ClassCastException.
			return newInstance((MetadataTableReference) replaceable.tableReference, replaceable.rowId);
		}
	};
	
}
