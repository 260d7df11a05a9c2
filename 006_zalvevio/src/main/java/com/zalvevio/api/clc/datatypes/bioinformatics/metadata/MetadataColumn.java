/*
 * Describes one column of a metadata table: an id, a display name, an optional description, a
 * typed column type and a constraint. newInstance delegates to newConstrainedInstance with
 * constraint NONE, and surrogateId returns one shared key column of type SURROGATE_ID. reference
 * binds the column id to a table to form a MetadataColumnReference. For serialization,
 * writeReplace stores the constraint as its enum name and REPLACER rebuilds the column, looking
 * the constraint up again with valueOf.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataColumnValue;

import java.io.ObjectStreamException;
import java.util.Objects;

/**
 * Column definition of a metadata table.
 */
public final class MetadataColumn<T> implements Replaceable
{
    
  public static MetadataColumn<Long> surrogateId()
  {
      // Returns the same shared instance on every call.
      return ID;
  }
   
    public static <T> MetadataColumn<T> newInstance(final String id,
                                                    final String name,
                                                    final String description,
                                                    final MetadataColumnType<T> type)
   {
      
      
      return newConstrainedInstance(id, name, description, type, MetadataColumnConstraint.NONE);
  }
    

   public static <T> MetadataColumn<T> newConstrainedInstance(final String id,
                                                               final String name,
                                                               final String description,
                                                               final MetadataColumnType<T> type,
                                                               final MetadataColumnConstraint constraint)
  {
        
      
      return new MetadataColumn<T>(id, name, description, type, constraint);
  }
  
    private MetadataColumn(final String id,
                           final String name,
                           final String description,
                           final MetadataColumnType<T> type,
                           final MetadataColumnConstraint constraint)
                
    {
	this.id = Objects.requireNonNull(id);
        this.name = Objects.requireNonNull(name);
        // The only field allowed to be null; equals compares it with Objects.equals, and toString
        // prints it as "null".
        this.description = description;
        this.type = Objects.requireNonNull(type);
        this.constraint = Objects.requireNonNull(constraint);
    }
    
    public String id()
    {
        return id;
    }
    
    public String name()
    {
        return name;
    }
    
    public String description()
    {
        return description;
     }
    
    public MetadataColumnType<T> type()
    {
        return type;
    }
    
    public MetadataColumnConstraint constraint()
    {
        return constraint;
    }
    
    public MetadataColumnReference reference(MetadataTableReference tableReference)
    {
	// Only the column id goes into the reference, so columns that differ in name or type but share
	// an id give equal references for the same table.
	return  MetadataColumnReference.newInstance(tableReference, id);
    }
  
       
  @Override
  public boolean equals(final Object obj)
  {
      if(obj == this)
      {
         return true;
      }
      // The instanceof test uses the raw type, so columns with different type parameters are told
      // apart only by the type field.
      if(!(obj instanceof MetadataColumn)) 
      {
         return false;
      }
      MetadataColumn<?> other = (MetadataColumn<?>)obj;
      return id.equals(other.id) && name.equals(other.name) &&
             Objects.equals(description, other.description) &&
             type.equals(other.type) && constraint == other.constraint; 
  }

  @Override
  public int hashCode()
  {
      // Hashes the id alone, which is consistent with equals because equal columns share an id;
      // columns with the same id but other differing fields just share a hash.
      return id.hashCode();
  }

  @Override
  public String toString()
  {
      return "MetadataColumn[" + id + ", " + name + ", " + description + ", " + type + ", " + constraint + "]";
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
      MetadataColumnValue value = new MetadataColumnValue();
      value.id = id;
      value.name = name;
      value.description = description;
      value.type = type;
      // Stored as the constant's name; a value whose name matches no current constant makes
      // valueOf in REPLACER throw IllegalArgumentException.
      value.constraint = constraint.name();
      return value;
  }

  // Replacer for MetadataColumn.
  
  @SuppressWarnings("unused")
    final static Replacer<?> REPLACER = new AbstractReplacer<MetadataColumnValue>(MetadataColumn.class, MetadataColumnValue.class) {
       
     @SuppressWarnings("unchecked")
      @Override
      public Replaceable getReplacementFor(final MetadataColumnValue value)
      {
	  // The element type is not available when rebuilding, so the column is created as
	  // MetadataColumn of Object through an unchecked cast of the stored type.
	  return new MetadataColumn<Object>((String)value.id,
		  value.name,
		  value.description,
		  (MetadataColumnType<Object>)value.type,
		  MetadataColumnConstraint.valueOf(value.constraint));
      }
  };
    
    
   private final String id;
   private final String name;
   private final String description;
   private final MetadataColumnType<T> type;
   private final MetadataColumnConstraint constraint;
   
   /**
    * Has a null description and is declared after REPLACER; it is initialized when the class loads
    * and shared by every surrogateId call.
    */
   private static final MetadataColumn<Long> ID =  newConstrainedInstance("_id", "_id", null, MetadataColumnType.SURROGATE_ID, MetadataColumnConstraint.KEY); 
}
