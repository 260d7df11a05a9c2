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

/** A reference to a metadata table. */
public final class MetadataTableReference implements Replaceable
{
  // *************************************************************************
  // CONSTANTS
  // *************************************************************************

  static final Replacer<?> REPLACER1 = new AbstractReplacer<MetadataTableReferenceValue>(MetadataTableReference.class,
      MetadataTableReferenceValue.class)
          {
            // This reads the value form that carries a CLC URL. writeReplace never produces that
            // form, so this replacer only reads.
            @Override
            public Replaceable getReplacementFor(MetadataTableReferenceValue value)
            {
              try
              {
                // A resource that is not a ClcPersistenceEntry fails the cast with
                // ClassCastException.
                ClcPersistenceEntry entry = (ClcPersistenceEntry) ClcUrlFactory
                    .castToObjectUrl(ClcUrlFactory.createClcUrl(value.url)).getResource();

                // Only an object path of exactly one element is accepted, and that element becomes
                // the object id.
                List<String> objectPath = entry.getObjectPath();
                if (objectPath.size() == 1)
                {
                  return new MetadataTableReference(objectPath.get(0));
                }
              }
              catch(InvalidClcUrlException e)
              {
                // Both a malformed URL and a wrong path length surface as
                // PersistenceExceptionUnchecked.
                throw new PersistenceExceptionUnchecked(e);
              }
              throw new PersistenceExceptionUnchecked("Invalid url for a metadata table reference");
            }
          };

  static final Replacer<?> REPLACER2 = new AbstractReplacer<MetadataTableReferenceValue2>(MetadataTableReference.class,
      MetadataTableReferenceValue2.class)
      {
        @Override
        public Replaceable getReplacementFor(MetadataTableReferenceValue2 value)
        {
          // This reads the value form that holds the object id directly, which is what
          // writeReplace produces.
          return new MetadataTableReference(value.objectId);
        }
      };

  // *************************************************************************
  // FACTORY METHODS
  // *************************************************************************

  /** Returns an instance of {@code MetadataTableReference} with the given object id as string. */
  public static MetadataTableReference fromObjectId(String string)
  {
    // Only null is rejected. The string is not otherwise validated.
    return new MetadataTableReference(string);
  }

  // *************************************************************************
  // FIELDS
  // *************************************************************************

  private final String objectId;

  // *************************************************************************
  // CONSTRUCTOR
  // *************************************************************************

  private MetadataTableReference(String objectId)
  {
    this.objectId = Objects.requireNonNull(objectId);
  }

  // *************************************************************************
  // INSTANCE METHODS
  // *************************************************************************

  /** Returns the string representation of this {@code MetadataTableReference}. */
  public String asString()
  {
    // This string is the object id. Row references append "?row=" and the row id to it.
    return this.objectId;
  }

  /** Returns a column reference based on this table and the given column id. */
  public MetadataColumnReference columnReference(String columnId)
  {
    return MetadataColumnReference.newInstance(this, columnId);
  }

  /** Returns a row reference based on this table and the given row id. */
  public MetadataRowReference rowReference(long rowId)
  {
    return MetadataRowReference.newInstance(this, rowId);
  }

  // *************************************************************************
  // INTERFACE METHODS - java.lang.Object
  // *************************************************************************

  /** Indicates whether some other object is "equal to" this {@code MetadataTableReference}. */
  @Override
  public boolean equals(Object other)
  {
    // Are they the same instance?
    if(other == this)
    {
      return true;
    }

    // Is the other an object of the same type?
    if(!(other instanceof MetadataTableReference))
    {
      return false;
    }

    // Are they equal?
    MetadataTableReference tableReference = (MetadataTableReference)other;
    // References are equal exactly when their object id strings are equal.
    return this.objectId.equals(tableReference.objectId);
  }

  /** Returns a hash code value for this {@code MetadataTableReference}. */
  @Override
  public int hashCode()
  {
    return objectId.hashCode();
  }

  /** Returns a string representation of this {@code MetadataTableReference}. */
  @Override
  public String toString()
  {
    return "MetadataTableReference"+"[" + this.objectId + "]";
  }

  // *************************************************************************
  // INTERFACE METHODS - com.zalvevio.data.Replaceable
  // *************************************************************************

  /** {@inheritDoc} */
  @Override
  public void restoreState(Object o) throws ObjectStreamException
  {
    // Instances are rebuilt through REPLACER1 or REPLACER2, never restored in place.
    throw new UnsupportedOperationException();
  }

  /** Returns the serializable value object that replaces this table reference. */
  public Object writeReplace() throws ObjectStreamException
  {
    // This always writes the object id form, so stored values are read back by REPLACER2.
    MetadataTableReferenceValue2 value = new MetadataTableReferenceValue2();
    value.objectId = this.objectId;
    return value;
  }
}
