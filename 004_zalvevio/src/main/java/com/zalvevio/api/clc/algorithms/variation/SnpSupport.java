/*
 * Holds five arrays and converts them to and from a SnpSupportValue for serialization.
 * writeReplace copies the array references into a new value object, and restoreState copies them
 * back onto an instance that RESOLVABLE creates with the private constructor. The arrays are
 * shared by reference both ways, not copied.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.polymorphism.SnpSupportValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public final class SnpSupport implements Replaceable {

    public int[] matchIndices;
    public int[] childIndices;
    public byte[] readValues;
    public boolean[] reverseStatuses;
    public byte[] qualityScores;

    public SnpSupport(int[] matchIndices, int[] childIndices, byte[] readValues, boolean[] reverseStatuses, byte[] qualityScores) {
        this.matchIndices = matchIndices;
        this.childIndices = childIndices;
        this.readValues = readValues;
        this.reverseStatuses = reverseStatuses;
        this.qualityScores = qualityScores;
    }

    /**
     * Names SnpSupportValue as the serialized form and supplies an empty instance for restoreState
     * to fill.
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {

        @Override
        public Class<?> getValueObjectClass() {
            return SnpSupportValue.class;
        }

        @Override
        public Replaceable getReplaceable() {
            return new SnpSupport();
        }
    };

    /**
     * Leaves every array null, so an instance made here must get restoreState before its arrays
     * are read.
     */
    private SnpSupport() {
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        SnpSupportValue value = new SnpSupportValue();
        value.matchIndices = matchIndices;
        value.childIndices = childIndices;
        value.readValues = readValues;
        value.reverseStatuses = reverseStatuses;
        value.qualityScores = qualityScores;
        return value;
    }

    @Override
    public void restoreState(Object valueObject) throws ObjectStreamException {
        // Any object other than a SnpSupportValue fails here with ClassCastException.
        SnpSupportValue value = (SnpSupportValue) valueObject;
        this.matchIndices = value.matchIndices;
        this.childIndices = value.childIndices;
        this.readValues = value.readValues;
        this.reverseStatuses = value.reverseStatuses;
        this.qualityScores = value.qualityScores;
    }
}
