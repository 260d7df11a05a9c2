/*
 * Holds parallel per-read arrays supporting a SNP and converts them to and from a SnpSupportValue
 * for persistence. writeReplace hands out a value object that shares the same arrays. RESOLVABLE
 * yields an empty instance, which restoreState then fills.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.polymorphism.SnpSupportValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public final class SnpSupport implements Replaceable
{
    public int childIndices[];
    public int matchIndices[];
    public byte readValues[];
    public boolean reverseStatuses[];
    public byte qualityScores[];

    /**
     * Takes matchIndices before childIndices, which is the reverse of the field order.
     */
    public SnpSupport(int[] matchIndices, int[] childIndices, byte[] readValues, boolean[] reverseStatuses, byte[] qualityScores) {
        this.matchIndices = matchIndices;
        this.childIndices = childIndices;
        this.readValues = readValues;
        this.reverseStatuses = reverseStatuses;
        this.qualityScores = qualityScores;
    }

    /**
     * Leaves every array null until restoreState runs.
     */
    private SnpSupport()
    {

    }

    public static final Resolvable RESOLVABLE = new Resolvable()
    {
        public Class getValueObjectClass()
        {
            return SnpSupportValue.class;
        }

        public Replaceable getReplaceable()
        {
            return new SnpSupport();
        }
    };

    /**
     * The arrays are passed by reference, not copied, so later changes to either object show in
     * the other.
     */
    public Object writeReplace() throws ObjectStreamException
    {
        SnpSupportValue v = new SnpSupportValue();
        v.matchIndices = matchIndices;
        v.childIndices = childIndices;
        v.readValues = readValues;
        v.reverseStatuses = reverseStatuses;
        v.qualityScores = qualityScores;
        return v;
    }

    public void restoreState(Object obj) throws ObjectStreamException
    {
        // Any argument that is not a SnpSupportValue makes this cast throw a ClassCastException.
        SnpSupportValue v = (SnpSupportValue) obj;
        matchIndices = v.matchIndices;
        childIndices = v.childIndices;
        readValues = v.readValues;
        reverseStatuses = v.reverseStatuses;
        qualityScores = v.qualityScores;

    }
}
