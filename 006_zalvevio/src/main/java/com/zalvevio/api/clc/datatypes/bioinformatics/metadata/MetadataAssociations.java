/*
 * Holds metadata associations, at most one per metadata table, in a map keyed by each
 * association's table reference. Instances come only from static factories: empty returns a shared
 * constant, singleton wraps one association, and joined and unjoined copy into a new
 * LinkedHashMap, so an existing instance is never modified. Callers read through findFor, a
 * read-only iterator or a copied list. For serialization, writeReplace hands the map to a
 * MetadataAssociationsValue and REPLACER wraps the map it carries back into an instance.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataAssociationsValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Metadata associations, at most one per metadata table.
 */
public final class MetadataAssociations 
    implements Iterable<MetadataAssociation>, Replaceable
{

    
    public static MetadataAssociations empty()
    {
     return EMPTY;   
    }
    
    /**
     * A null association throws NullPointerException when its table reference is read.
     */
    public static MetadataAssociations singleton(MetadataAssociation association)   
    {
        return new MetadataAssociations(Collections.singletonMap(association.tableReference(), association));
         }
    
    public static MetadataAssociations joined(MetadataAssociation association, MetadataAssociations associations)
    {
	// Identity test against the shared constant; any other empty instance takes the general path,
	// which gives a one-entry result as well.
	if(associations==EMPTY) 
        {            
	    return singleton(association);
	}
        Map<MetadataTableReference, MetadataAssociation> map = new LinkedHashMap<>();
        for(MetadataAssociation assoc : associations)
        {	    
	    map.put(assoc.tableReference(), assoc);
	}
	// Added last, so it replaces any association for the same table, and LinkedHashMap keeps the
	// replaced key in its old position: joining a2 to {A: a1, B: b1} gives {A: a2, B: b1}.
	map.put(association.tableReference(), association);
	return new MetadataAssociations(map);	
    }   

    public static MetadataAssociations unjoined(MetadataAssociation association, MetadataAssociations associations)
    {
	Objects.requireNonNull(association);
	// Shortcut for removing the only association, which returns the shared empty instance instead
	// of a new empty map.
	if(associations == EMPTY || associations.asList().equals(Collections.singletonList(association))) 
        {
	    return EMPTY;  
	}
        Map<MetadataTableReference, MetadataAssociation> map = new LinkedHashMap<>();
	for(MetadataAssociation assoc : associations)
        {
	    // Only an association equal in both row and role is dropped; one for the same table with
	    // another role stays. If none matches, the result is an equal copy.
	    if(!(assoc.equals(association)))
            {		
		map.put(assoc.tableReference(), assoc);
	    }	    
	}
	return new MetadataAssociations(map);
    }
   
    private MetadataAssociations(Map<MetadataTableReference, MetadataAssociation> associations)
    {
       this.associations = associations;
    }

   @Override
   public Iterator<MetadataAssociation> iterator()
   {
       // The wrapper makes remove() on the iterator throw UnsupportedOperationException, so the
       // map cannot be changed through it.
       return  Collections.unmodifiableCollection(associations.values()).iterator();
   }
   
   public MetadataAssociation findFor(MetadataTableReference tableReference)
   {
       Objects.requireNonNull(tableReference);
       // Returns null when no association exists for the table.
       return associations.get(tableReference);
   }
 
   public int size()
   {
       return associations.size();
   }
   
   public boolean isEmpty()
   {
       return associations.isEmpty();
   }
  
   public List<MetadataAssociation> asList()
   {
       // A fresh list in map iteration order; changing it leaves this instance untouched.
       return new ArrayList<>(associations.values());
   }
    
    @Override
   public boolean equals(final Object obj)
    {
	if(obj==this) 
        {
	    return true;
	}
        if(!(obj instanceof MetadataAssociations))
        {
	    return false;
	}
        MetadataAssociations other = (MetadataAssociations)obj;
        // Map equality ignores order, so two instances with the same entries in a different
        // insertion order are equal.
        return associations.equals(other.associations);
    }

    @Override
   public int hashCode()
    {
	return associations.hashCode();
    }
        
    @Override
    public String toString()
    {
	return "MetadataAssociations" + associations.values();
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
       MetadataAssociationsValue value = new MetadataAssociationsValue();
       // The value gets this instance's map itself, not a copy.
       value.associations = this.associations;
       return value;
   }

   // Replacer for MetadataAssociations.
   
   @SuppressWarnings("unused")
    static final Replacer<?> REPLACER = new AbstractReplacer<MetadataAssociationsValue>(MetadataAssociations.class, MetadataAssociationsValue.class) {
           
      @SuppressWarnings("unchecked")
      @Override
      public Replaceable getReplacementFor(final MetadataAssociationsValue value)
      {
          return new MetadataAssociations((Map <MetadataTableReference, MetadataAssociation>)(value.associations));
      }
    };
  
    
    private static final MetadataAssociations EMPTY = new MetadataAssociations(Collections.<MetadataTableReference, MetadataAssociation>emptyMap());
    
    private final Map<MetadataTableReference, MetadataAssociation> associations;
}
