/*
 * Identifies a column by its table reference and column id; two references are equal when both
 * match. Its string form is the table reference's asString followed by "?col=" and the column id;
 * fromString splits such a string at the last marker and hands the prefix to
 * MetadataTableReference.fromObjectId. For serialization, writeReplace copies both fields into a
 * MetadataColumnReferenceValue, and REPLACER rebuilds the reference through the private
 * constructor.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataColumnReferenceValue;

import java.io.ObjectStreamException;
import java.util.Objects;

/**
 * Reference to a column of a metadata table.
 */
public final class MetadataColumnReference implements Replaceable
{
    public static MetadataColumnReference fromString(String columnReferenceStr)
    {
        // lastIndexOf keeps earlier markers in the table part: "T?col=x?col=y" yields table string
        // "T?col=x" and column id "y". A string with no marker throws IllegalArgumentException,
        // and a null string throws NullPointerException.
        int pos = columnReferenceStr.lastIndexOf(COL_QUERY);
        if(pos < 0)
        {
            throw new IllegalArgumentException("Invalid column reference string: " + columnReferenceStr);
        }
        return new MetadataColumnReference(MetadataTableReference.fromObjectId(columnReferenceStr.substring(0, pos)), 
                                                                             columnReferenceStr.substring(pos+COL_QUERY.length()));
    }
  
    public static MetadataColumnReference newInstance(MetadataTableReference tableReference, String columnId)
    {
	return new MetadataColumnReference(tableReference, columnId);
    }

    private MetadataColumnReference(MetadataTableReference tableReference, String columnId)
    {
	this.tableReference = Objects.requireNonNull(tableReference);
	// Both parts are required, so a null table reference or column id throws NullPointerException.
	this.columnId = Objects.requireNonNull(columnId);
    }
    
    public MetadataTableReference tableReference()
    {
	return tableReference;
    }

    public String columnId()
    {
	return columnId;
     }

    public String asString()
    {
	// Built with the same marker fromString searches for; a table whose string is "T" and column
	// id "gene" give "T?col=gene".
	return tableReference.asString() + COL_QUERY + columnId;
    }
   
@Override

  public boolean equals(final Object obj)
  {
      if(obj == this)
      {
         return true;
      }
      if(!(obj instanceof MetadataColumnReference))
      {
         return false;
      }
      MetadataColumnReference other = (MetadataColumnReference)obj;
      return tableReference.equals(other.tableReference) && columnId.equals(other.columnId);
  }

  @Override
  public int hashCode()
  {
      // Hashes the same two fields that equals compares, keeping equal references in the same hash
      // bucket.
      return Objects.hash(tableReference, columnId);
  }

  @Override
  public String toString()
  {
      return "MetadataColumnReference[" + tableReference + ", " + columnId + "]";
  }

  // NOTE: State restore is handled through Replacer and replace/replacement handshake.
   
  @Override
  public void restoreState(final Object value)
      throws ObjectStreamException
  {
      throw new UnsupportedOperationException();
  }

  @Override
  public Object writeReplace()
      throws ObjectStreamException
  {
      MetadataColumnReferenceValue value = new MetadataColumnReferenceValue();
      value.tableReference = tableReference;
      value.columnId = columnId;
      return value;
  }
    
  // Replacer for MetadataColumnReference.
  
  @SuppressWarnings("unused")
    final static Replacer<?> REPLACER = new AbstractReplacer<MetadataColumnReferenceValue>(MetadataColumnReference.class, MetadataColumnReferenceValue.class) {
           
      @Override
      public Replaceable getReplacementFor(final MetadataColumnReferenceValue value)
      {
          // A value whose table reference has another type fails here with ClassCastException.
          return new MetadataColumnReference((MetadataTableReference)value.tableReference,
	                                        value.columnId);
      }
    };
    
 private final MetadataTableReference tableReference;
 private final String columnId;
 
 /**
  * The marker is shared by asString and fromString; changing it would stop fromString from parsing
  * strings written with the old marker.
  */
 private static final String COL_QUERY = "?col=";
}
