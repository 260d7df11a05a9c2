package com.zalvevio.api.clc.plugins.editors.graphics.cloning;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

/**
 * Tools for interacting with the cloning vector in a sequence list.
 */
public class VectorTools{

	/**
	 * Annotation key whose value is the id of the vector sequence within the list.
	 */
	private static final String VECTOR_KEY = "vector_id_key";


	private VectorTools(){
		// No instances
	}

	/**
	 * The vector is represented as an annotation in a sequence list, whose key is {@value VectorTools#VECTOR_KEY}. The value of the annotation is the sequence list id of the vector.
	 * @param l The sequence list inspected for a vector sequence
	 * @return The id of the vector or null if no vector sequence is present
	 */
	public static String getVectorId(SequenceList l){
		final Object id = l.getAnnotation(VECTOR_KEY);

		// The id is returned only when it is a String that still names a sequence in the list. A
		// non-String or stale id gives null.
		if(id instanceof String && l.getSequenceNumber((String)id) >= 0){
			return (String)id;
		}
		return null;
	}

	/**
	 * Sets the vector sequence.
	 * See {@link #getVectorId(SequenceList)}.
	 * @param l The sequence list to set the vector of
	 * @param id The id of the vector sequence, or null to remove the vector
	 * @throws IllegalArgumentException If the id does not exist in l
	 */
	public static void setVectorId(SequenceList l, String id){
		// null removes the annotation. An unknown id throws before the list is changed.
		if(id == null){
			l.removeAnnotation(VECTOR_KEY);
		}
		else if(l.getSequenceNumber(id) < 0){
			throw new IllegalArgumentException("Unknown id " + id);
		}
		else{
			l.addAnnotation(VECTOR_KEY, id);
		}
	}
}
