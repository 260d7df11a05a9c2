/*
 * Immutable pairing of a metadata row reference with a MetadataRole; the table reference and row
 * id are read through the row reference. Both parts must be non-null. Equality and hashing use
 * both parts, so the same row under two roles gives two distinct associations. withRole returns a
 * new instance instead of changing this one. Serialization goes out through writeReplace to a
 * MetadataAssociationValue and comes back through REPLACER, which calls newInstance.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataAssociationValue;

import java.io.ObjectStreamException;
import java.util.Objects;

public final class MetadataAssociation implements Replaceable {
  private final MetadataRowReference rowReference;

  private final MetadataRole role;

  public static MetadataAssociation newInstance(MetadataRowReference rowReference, MetadataRole role) {
    return new MetadataAssociation(rowReference, role);
  }

  private MetadataAssociation(MetadataRowReference rowReference, MetadataRole role) {
    this.rowReference = Objects.requireNonNull(rowReference);
    this.role = Objects.requireNonNull(role);
  }

  public MetadataTableReference tableReference() {
    return rowReference.tableReference();
  }

  public MetadataRowReference rowReference() {
    return rowReference;
  }

  /**
   * Keeps the same row reference; only the role differs in the returned instance.
   */
  public MetadataAssociation withRole(MetadataRole role) {
    return MetadataAssociation.newInstance(rowReference, role);
  }

  public long rowId() {
    return rowReference.rowId();
  }

  public MetadataRole role() {
    return role;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof MetadataAssociation)) {
      return false;
    }
    MetadataAssociation other = (MetadataAssociation) obj;
    return rowReference.equals(other.rowReference) && role.equals(other.role);
  }

  @Override
  public int hashCode() {
    return Objects.hash(rowReference, role);
  }

  @Override
  public String toString() {
    return "MetadataAssociation[" + rowReference + ", " + role + "]";
  }

  // Serialization API.

  @Override
  public void restoreState(Object restoreState) throws ObjectStreamException {
    // Fields are final, so state is never restored in place; REPLACER builds a new instance
    // instead.
    throw new UnsupportedOperationException();
  }

  static final Replacer<?> REPLACER = new AbstractReplacer<MetadataAssociationValue>(
      MetadataAssociation.class, MetadataAssociationValue.class) {
    @Override
    public Replaceable getReplacementFor(MetadataAssociationValue value) {
      // Going through newInstance applies the non-null checks again to the deserialized values.
      return newInstance((MetadataRowReference) value.rowReference, (MetadataRole) value.role);
    }
  };

  public Object writeReplace() throws ObjectStreamException {
    MetadataAssociationValue value = new MetadataAssociationValue();
    value.rowReference = rowReference;
    value.role = role;
    return value;
  }
}
