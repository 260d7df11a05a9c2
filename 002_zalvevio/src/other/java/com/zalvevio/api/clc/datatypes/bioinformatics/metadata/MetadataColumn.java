/*
 * Immutable description of a typed metadata column: id, display name, optional description,
 * MetadataColumnType and MetadataColumnConstraint. newInstance applies NONE, and
 * newConstrainedInstance takes the constraint explicitly. Every field except description must be
 * non-null. surrogateId returns a shared column with id and name "_id", the SURROGATE_ID type and
 * the KEY constraint. Serialization writes the fields to a MetadataColumnValue, storing the
 * constraint by name, and REPLACER rebuilds the column through newConstrainedInstance.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataColumnValue;

import java.io.ObjectStreamException;
import java.util.Objects;

public final class MetadataColumn<T> implements Replaceable {
  private final String id;

  private final String name;

  private final String description;

  private final MetadataColumnType<T> type;

  private final MetadataColumnConstraint constraint;

  private static final MetadataColumn<Long> ID =
      newConstrainedInstance("_id", "_id", null,
          MetadataColumnType.SURROGATE_ID, MetadataColumnConstraint.KEY);

  public static MetadataColumn<Long> surrogateId() {
    return ID;
  }

  public static <T> MetadataColumn<T> newInstance(String id, String name,
      String description, MetadataColumnType<T> type) {
    return newConstrainedInstance(id, name, description, type, MetadataColumnConstraint.NONE);
  }

  public static <T> MetadataColumn<T> newConstrainedInstance(String id, String name,
      String description, MetadataColumnType<T> type, MetadataColumnConstraint constraint) {
    return new MetadataColumn<T>(id, name, description, type, constraint);
  }

  private MetadataColumn(String id, String name, String description, MetadataColumnType<T> type,
      MetadataColumnConstraint constraint) {
    this.id = Objects.requireNonNull(id);
    this.name = Objects.requireNonNull(name);
    // Description is the only field allowed to be null, which is why equals compares it with
    // Objects.equals.
    this.description = description;
    this.type = Objects.requireNonNull(type);
    this.constraint = Objects.requireNonNull(constraint);
  }

  public String id() {
    return id;
  }

  public String name() {
    return name;
  }

  public String description() {
    return description;
  }

  public MetadataColumnType<T> type() {
    return type;
  }

  public MetadataColumnConstraint constraint() {
    return constraint;
  }

  /**
   * The reference is built from the column id, not its name, so two columns with the same id give
   * equal references for a given table.
   */
  public MetadataColumnReference reference(MetadataTableReference tableRef) {
    return MetadataColumnReference.newInstance(tableRef, id);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof MetadataColumn)) {
      return false;
    }
    MetadataColumn<?> other = (MetadataColumn<?>) obj;
    // Constraint is compared by identity, which is exact for enum constants.
    return id.equals(other.id) && name.equals(other.name) &&
        Objects.equals(description, other.description) &&
        type.equals(other.type) && constraint == other.constraint;
  }

  @Override
  public int hashCode() {
    // Hashing uses only the id. Equal columns share an id, so this stays consistent with equals,
    // while columns that differ only in other fields share a hash.
    return id.hashCode();
  }

  @Override
  public String toString() {
    return "MetadataColumn[" + id + ", " + name + ", " + description + ", " +
        type + ", " + constraint + "]";
  }

  // Serialization API.

  @Override
  public void restoreState(Object restoreState) throws ObjectStreamException {
    throw new UnsupportedOperationException();
  }

  static final Replacer<?> REPLACER = new AbstractReplacer<MetadataColumnValue>(
      MetadataColumn.class, MetadataColumnValue.class) {
    @SuppressWarnings("unchecked")
    @Override
    public Replaceable getReplacementFor(MetadataColumnValue value) {
      return newConstrainedInstance((String) value.id, value.name, value.description,
          (MetadataColumnType<?>) value.type,
          MetadataColumnConstraint.valueOf(value.constraint));
    }
  };

  public Object writeReplace() throws ObjectStreamException {
    MetadataColumnValue value = new MetadataColumnValue();
    value.id = id;
    value.name = name;
    value.description = description;
    value.type = type;
    value.constraint = constraint.name();
    return value;
  }
}
