/*
 * Immutable, non-null pair of a table reference and a column id. Its string form is the table's
 * string, then "?col=", then the column id. fromString parses that form and newInstance builds a
 * reference from its parts. Equality and hashing use both parts. Serialization goes through
 * writeReplace to a MetadataColumnReferenceValue and comes back through REPLACER.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataColumnReferenceValue;

import java.io.ObjectStreamException;
import java.util.Objects;

public final class MetadataColumnReference implements Replaceable {
  private static final String COL_QUERY = "?col=";

  private final MetadataTableReference tableReference;

  private final String columnId;

  public static MetadataColumnReference fromString(String ref) {
    // lastIndexOf splits at the final marker, so the table part may itself contain "?col=" but the
    // column id may not. For example, "T?col=x" gives table text "T" and column id "x", while
    // "T?col=" gives an empty column id.
    int index = ref.lastIndexOf(COL_QUERY);
    if (index < 0) {
      // Strings without the marker are rejected here, before any table parsing.
      throw new IllegalArgumentException("Invalid column reference string: " + ref);
    }
    return newInstance(
        MetadataTableReference.fromObjectId(ref.substring(0, index)),
        ref.substring(index + COL_QUERY.length()));
  }

  public static MetadataColumnReference newInstance(MetadataTableReference tableReference,
      String columnId) {
    return new MetadataColumnReference(tableReference, columnId);
  }

  private MetadataColumnReference(MetadataTableReference tableReference, String columnId) {
    this.tableReference = Objects.requireNonNull(tableReference);
    this.columnId = Objects.requireNonNull(columnId);
  }

  public MetadataTableReference tableReference() {
    return tableReference;
  }

  public String columnId() {
    return columnId;
  }

  public String asString() {
    return tableReference.asString() + COL_QUERY + columnId;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof MetadataColumnReference)) {
      return false;
    }
    MetadataColumnReference other = (MetadataColumnReference) obj;
    return tableReference.equals(other.tableReference) && columnId.equals(other.columnId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tableReference, columnId);
  }

  @Override
  public String toString() {
    return "MetadataColumnReference[" + tableReference + ", " + columnId + "]";
  }

  // Serialization API.

  @Override
  public void restoreState(Object restoreState) throws ObjectStreamException {
    // Fields are final, so restoring goes through REPLACER instead.
    throw new UnsupportedOperationException();
  }

  static final Replacer<?> REPLACER = new AbstractReplacer<MetadataColumnReferenceValue>(
      MetadataColumnReference.class, MetadataColumnReferenceValue.class) {
    @Override
    public Replaceable getReplacementFor(MetadataColumnReferenceValue value) {
      return newInstance((MetadataTableReference) value.tableReference, value.columnId);
    }
  };

  public Object writeReplace() throws ObjectStreamException {
    MetadataColumnReferenceValue value = new MetadataColumnReferenceValue();
    value.tableReference = tableReference;
    value.columnId = columnId;
    return value;
  }
}
