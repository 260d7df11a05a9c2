/*
 * Stores a fixed-length array of per-position values together with a map of values looked up by
 * key. The map starts as the shared empty map and is swapped for a writable HashMap on the first
 * keyed write. permute reorders only the array. Serialization hands both fields to an
 * ArrayAnnotationValue in writeReplace, and restoreState reads them back from one. equals and
 * hashCode both work from the array contents and the map.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.annotation;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.annotation.ArrayAnnotationValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds an array of annotations, indexed by integers
 * 
 */
public final class ArrayAnnotation implements Replaceable, CloneableAnnotation {

	static final long serialVersionUID = 9024493022881489589L;

	/**
	 * Combines the element-wise array hash and the map hash with multiplier 31, using the same two
	 * fields as equals so that equal instances hash alike.
	 */
	@Override
	public int hashCode()
	{
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + Arrays.hashCode(indexedAnnotations);
	    result = prime
	            * result
	            + ((keyedAnnotations == null) ? 0 : keyedAnnotations.hashCode());
	    return result;
	}

	@Override
	public boolean equals(final Object obj)
	{
	    if (this == obj)
	    {
	        return true;
	    }
	    if (obj == null)
	    {
	        return false;
	    }
	    if (getClass() != obj.getClass())
	    {
	        return false;
	    }
	    final ArrayAnnotation other = (ArrayAnnotation) obj;
	    // Arrays.equals compares elements pairwise, so two distinct arrays holding equal values
	    // count as equal.
	    if (!Arrays.equals(indexedAnnotations, other.indexedAnnotations))
	    {
	        return false;
	    }
	    if (keyedAnnotations == null)
	    {
	        if (other.keyedAnnotations != null)
	        {
	            return false;
	        }
	    }
	    else if (!keyedAnnotations.equals(other.keyedAnnotations))
	    {
	        return false;
	    }
	    return true;
	}

	private Object[] indexedAnnotations;
	    /**
	     * Starts as the immutable empty map; setAnnotation(Object, Object) replaces it before the
	     * first put.
	     */
	    private Map<Object, Object> keyedAnnotations;

	    public ArrayAnnotation( Object[] indexedAnnotations ) {
	        this.indexedAnnotations = indexedAnnotations;
	        this.keyedAnnotations = Collections.emptyMap();
	    }

	    public void permute( Permutation permutation )
	    {
	        // The map is left untouched; only the positional values are reordered by the
	        // permutation.
	        this.indexedAnnotations = 
	        	permutation.getPermuted( indexedAnnotations );
	    }
	    
	    /**
	     * The index must lie within the array length, or ArrayIndexOutOfBoundsException is thrown.
	     */
	    public Object getIndexedAnnotation( int index ) { return this.indexedAnnotations[index]; }

	    public Object getAnnotation( Object key ) { return this.keyedAnnotations.get(key); }

	    public Iterator< Object > getKeyIterator() { return this.keyedAnnotations.keySet().iterator(); }

	    public void setAnnotation( int index, Object value ) 
	    { this.indexedAnnotations[index] = value; }

	    public void setAnnotation( Object key, Object value ) 
	    {
	        // This identity test matches the empty map set by the constructor, which rejects puts.
	        // The first keyed write therefore installs a writable HashMap with capacity 1.
	        if ( this.keyedAnnotations == Collections.EMPTY_MAP )
	        {
	            this.keyedAnnotations = new HashMap< Object, Object >( 1 ); 
	        }
	        this.keyedAnnotations.put( key, value ); 
	    }

	    @Override
	    public Object clone() 
	    {
	        ArrayAnnotation clone = new ArrayAnnotation();
	        // The array copy is shallow, so the clone and the original share the element objects.
	        clone.indexedAnnotations = (Object[])this.indexedAnnotations.clone();
	        // A new HashMap is always built here, so the clone's map is writable even when this
	        // one is still the empty map.
	        clone.keyedAnnotations = new HashMap< Object, Object >( this.keyedAnnotations );
	        return clone;
	    }

	    /**
	     * Leaves both fields null; clone assigns both fields immediately after calling this.
	     */
	    public ArrayAnnotation() {}

	    @Override
	    public Object writeReplace() throws ObjectStreamException {
	        ArrayAnnotationValue aav = new ArrayAnnotationValue();
	        // Both fields are passed by reference, not copied.
	        aav.annotations 	= this.keyedAnnotations;
	        aav.array 			= this.indexedAnnotations;
	        return aav;
	    }

	    public void restoreState( Object value )  {
	        // The value must be an ArrayAnnotationValue, or the cast throws ClassCastException.
	        ArrayAnnotationValue aav = (ArrayAnnotationValue) value;
	        this.keyedAnnotations 	= aav.annotations;
	        this.indexedAnnotations = aav.array;
	    }
}
