/*
 * Pairs one metadata row reference with a role in an object whose fields are final, and two
 * associations are equal when both parts are equal. Its table reference and row id are read
 * through the row reference rather than stored. For serialization, writeReplace copies both fields
 * into a MetadataAssociationValue, and the static REPLACER turns such a value back into a new
 * instance through the private constructor.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataAssociationValue;

import java.io.ObjectStreamException;
import java.util.Objects;

/**
 * Association of a metadata row with a role.
 */
public final class MetadataAssociation implements Replaceable
{
  public static MetadataAssociation newInstance(MetadataRowReference rowReference, MetadataRole role)
  {
    
    return new MetadataAssociation(rowReference, role);
  }
  
  private MetadataAssociation(MetadataRowReference rowReference, MetadataRole role)
  {
      // A null row reference or role throws NullPointerException here, so tableReference() and
      // rowId() can dereference rowReference without checks.
      this.rowReference = Objects.requireNonNull(rowReference);
      this.role = Objects.requireNonNull(role);
  }
 
  public MetadataTableReference tableReference()
  {
    return rowReference.tableReference();
  }
 
  public MetadataRowReference rowReference()
  {
    return rowReference;
  }
  
  public MetadataAssociation withRole(MetadataRole role)
  {
    
     // Builds a new association for the same row with the given role and leaves this one as it
     // was; a null role throws here too.
     return newInstance(rowReference, role);
  }  

  public long rowId()
  {
    return rowReference.rowId();
  }
 
  public MetadataRole role()
  {
    return role;
  }
 
  @Override
  public boolean equals(final Object obj)
  {
      if(obj == this)
      {
	
        return true;
      }
      if(!(obj instanceof MetadataAssociation))
      {
	
        return false;
      }
      MetadataAssociation other = (MetadataAssociation)obj;
      // The same two fields feed hashCode, so equal associations always hash alike.
      return rowReference.equals(other.rowReference) && role.equals(other.role);
  }
  
  @Override
  public int hashCode()
  {
    
      return Objects.hash(rowReference, role);
  }
  
   @Override
   public String toString()
   {
       return "MetadataAssociation[" + rowReference + ", " + role + "]";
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
       MetadataAssociationValue value = new MetadataAssociationValue();
       value.rowReference = rowReference;
       value.role = role;
       return value;
   }

   // Replacer for MetadataAssociation.
   
   @SuppressWarnings("unused")
   final static Replacer<?> REPLACER = new AbstractReplacer<MetadataAssociationValue>(MetadataAssociation.class, MetadataAssociationValue.class) {
           
      @Override
      public Replaceable getReplacementFor(final MetadataAssociationValue value)
      {
          // The value fields are cast back to their types, so a value holding something else fails
          // with ClassCastException; nulls are still rejected by the constructor.
          return new MetadataAssociation((MetadataRowReference)value.rowReference,
	                                   (MetadataRole)value.role);
      }
    };
  
  
  private final MetadataRowReference rowReference;
  private final MetadataRole role;

}
