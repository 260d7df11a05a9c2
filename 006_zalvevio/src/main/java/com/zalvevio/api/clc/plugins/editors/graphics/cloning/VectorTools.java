/*
 * Marks one sequence of a SequenceList as the vector by storing that sequence's id as a String
 * annotation on the list. Reading checks the stored value against the list's current sequences.
 * Writing either removes the mark or accepts only an id the list knows.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.cloning;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

public class VectorTools {

    private VectorTools() {
    }

    private static final String VECTOR_KEY = "vector_id_key";

    public static String getVectorId(SequenceList sequenceList) {
        Object o = sequenceList.getAnnotation(VECTOR_KEY);
        if (!(o instanceof String)) return null;
        String id = (String) o;
        // A stored id that no longer names a sequence in the list reads as null rather than as a
        // stale id.
        if (sequenceList.getSequenceNumber(id) < 0) return null;
        return id;
    }

    public static void setVectorId(SequenceList sequenceList, String id) {
        if (id == null) sequenceList.removeAnnotation(VECTOR_KEY);
        else {
            if (sequenceList.getSequenceNumber(id) < 0)
                throw new IllegalArgumentException("Unknown id " + id);
            sequenceList.addAnnotation(VECTOR_KEY, id);
        }
    }

}
