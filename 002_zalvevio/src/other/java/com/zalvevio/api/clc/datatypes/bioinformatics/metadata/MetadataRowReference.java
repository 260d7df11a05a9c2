package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataRowReferenceValue;

import java.io.ObjectStreamException;
import java.util.Objects;

/** A reference to a row inside a metadata table. */
public final class MetadataRowReference implements Replaceable
{
  // *************************************************************************
  // CONSTANTS
  // *************************************************************************

  private static final String ROW_QUERY = "?row=";

  static final Replacer<?> REPLACER = new AbstractReplacer<MetadataRowReferenceValue>(MetadataRowReference.class,
      MetadataRowReferenceValue.class)
      {
        @Override
        public Replaceable getReplacementFor(MetadataRowReferenceValue value)
        {
          // The stored table reference must be a MetadataTableReference, or the cast fails.
          return new MetadataRowReference((MetadataTableReference)value.tableReference, value.rowId);
        }
      };

  // *************************************************************************
  // FACTORY METHOD
  // *************************************************************************

  /** Returns an instance of {@code MetadataRowReference} for the given string. */
  public static MetadataRowReference fromString(String string)
  {
    // lastIndexOf lets the object id itself contain "?row=", since only the final occurrence
    // separates the row id. For "t1?row=42" the object id is "t1" and the row id is 42.
    int index = string.lastIndexOf(ROW_QUERY);
    if(index < 0)
    {
      throw new IllegalArgumentException("Invalid row reference string: " + string);
    }
    String objectId = string.substring(0, index);
    String rowId = string.substring(index + ROW_QUERY.length());

    try
    {
      MetadataTableReference tableReference = MetadataTableReference.fromObjectId(objectId);
      // Long.parseLong accepts a leading minus sign. An empty, non-numeric or out-of-range row id
      // becomes IllegalArgumentException.
      return new MetadataRowReference(tableReference, Long.parseLong(rowId));
    }
    catch(NumberFormatException e)
    {
      // The row query is not a number
      throw new IllegalArgumentException("Invalid row query: " + rowId, e);
    }
  }

  /** Returns an instance of {@code MetadataRowReference} for the given table reference and row id. */
  public static MetadataRowReference newInstance(MetadataTableReference tableReference, long rowId)
  {
    return new MetadataRowReference(tableReference,rowId);
  }

  // *************************************************************************
  // FIELDS
  // *************************************************************************

  private final MetadataTableReference tableReference;
  private final long rowId;

  // *************************************************************************
  // CONSTRUCTOR
  // *************************************************************************

  private MetadataRowReference(MetadataTableReference tableReference, long rowId)
  {
    // Only the table reference is null-checked. Any long, including a negative one, is taken as a
    // row id.
    this.tableReference = Objects.requireNonNull(tableReference);
    this.rowId = rowId;
  }

  // *************************************************************************
  // INSTANCE METHODS
  // *************************************************************************

  /** Returns the reference to the table containing the row. */
  public MetadataTableReference tableReference()
  {
    return this.tableReference;
  }

  /** Returns the id of the row inside the referenced table. */
  public long rowId()
  {
    return this.rowId;
  }

  /** Returns the string representation of this {@code MetadataRowReference}. */
  public String asString()
  {
    // This is the inverse of fromString: the output parses back to an equal reference, because the
    // digits appended never contain "?row=".
    return this.tableReference.asString() + ROW_QUERY + this.rowId;
  }

  /** Returns an association based on this row and the given role. */
  public MetadataAssociation association(MetadataRole role)
  {
    return MetadataAssociation.newInstance(this,role);
  }

  // *************************************************************************
  // INTERFACE METHODS - java.lang.Object
  // *************************************************************************

  /** Indicates whether some other object is "equal to" this {@code MetadataRowReference}. */
  @Override
  public boolean equals(Object other)
  {
    // Are they the same instance?
    if(other == this)
    {
      return true;
    }

    // Is the other an object of the same type?
    if(!(other instanceof MetadataRowReference))
    {
      return false;
    }

    // Are they equal?
    MetadataRowReference rowReference = (MetadataRowReference)other;
    // References are equal only when both the table and the row id match. hashCode uses the same
    // two fields.
    return this.tableReference.equals(rowReference.tableReference) && this.rowId == rowReference.rowId ;
  }

  /** Returns a hash code value for this {@code MetadataRowReference}. */
  @Override
  public int hashCode()
  {
    // rowId is boxed into a Long for Objects.hash, which keeps the hash consistent with equals.
    return Objects.hash(this.tableReference, this.rowId);
  }

  /** Returns a string representation of this {@code MetadataRowReference}. */
  @Override
  public String toString()
  {
    return "MetadataRowReference" + "[" + this.tableReference + ", " + this.rowId + "]";
  }

  // *************************************************************************
  // INTERFACE METHODS - com.zalvevio.data.Replaceable
  // *************************************************************************

  /** {@inheritDoc} */
  @Override
  public void restoreState(Object o) throws ObjectStreamException
  {
    throw new UnsupportedOperationException();
  }

  /** Returns the serializable value object that replaces this row reference. */
  public Object writeReplace() throws ObjectStreamException
  {
    // The table reference object itself is stored, and REPLACER casts it back on reading.
    MetadataRowReferenceValue value = new MetadataRowReferenceValue();
    value.tableReference = this.tableReference;
    value.rowId = this.rowId;
    return value;
  }
}
