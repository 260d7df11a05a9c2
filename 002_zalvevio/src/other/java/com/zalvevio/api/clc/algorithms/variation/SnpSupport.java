/*
 * Holds five arrays of SNP support data and replaces itself with a SnpSupportValue for
 * serialization. RESOLVABLE pairs that value class with a factory for an empty instance, which
 * restoreState then fills.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.polymorphism.SnpSupportValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public final class SnpSupport implements Replaceable {

    public static final Resolvable RESOLVABLE = new Resolvable() {
        public Class<?> getValueObjectClass() {
            return SnpSupportValue.class;
        }

        public Replaceable getReplaceable() {
            return new SnpSupport();
        }
    };
    public int[] matchIndices;
    public int[] childIndices;
    public byte[] readValues;
    public boolean[] reverseStatuses;
    public byte[] qualityScores;

    /**
     * Stores the given arrays as they are, without copying them.
     */
    public SnpSupport(int[] matchIndices, int[] childIndices, byte[] readValues, boolean[] reverseStatuses, byte[] qualityScores) {
        this.matchIndices = matchIndices;
        this.childIndices = childIndices;
        this.readValues = readValues;
        this.reverseStatuses = reverseStatuses;
        this.qualityScores = qualityScores;
    }

    private SnpSupport() {
    }

    /**
     * Passes the array references straight to the value object, so both objects share the same
     * arrays.
     */
    public Object writeReplace() throws ObjectStreamException {
        SnpSupportValue result = new SnpSupportValue();
        result.matchIndices = this.matchIndices;
        result.childIndices = this.childIndices;
        result.readValues = this.readValues;
        result.reverseStatuses = this.reverseStatuses;
        result.qualityScores = this.qualityScores;
        return result;
    }

    /**
     * Casts v to SnpSupportValue, so any other type throws ClassCastException.
     */
    public void restoreState(Object v) throws ObjectStreamException {
        SnpSupportValue value = (SnpSupportValue) v;
        this.matchIndices = value.matchIndices;
        this.childIndices = value.childIndices;
        this.readValues = value.readValues;
        this.reverseStatuses = value.reverseStatuses;
        this.qualityScores = value.qualityScores;
    }
}
