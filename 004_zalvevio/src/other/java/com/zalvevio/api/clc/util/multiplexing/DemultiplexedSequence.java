/*
 * Holds a key with one or two sequences, all fixed at construction. The second sequence is null
 * when the two-argument constructor is used, so callers of getSequence2 must handle null.
 */
package com.zalvevio.api.clc.util.multiplexing;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

public class DemultiplexedSequence
{
    private final String key;

    private final BasicSequence sequence1;

    private final BasicSequence sequence2;

    public DemultiplexedSequence(final String key, final BasicSequence sequence1, final BasicSequence sequence2)
    {
        this.key = key;
        this.sequence1 = sequence1;
        this.sequence2 = sequence2;
    }

    /**
     * Single-sequence form; the second sequence is stored as null.
     */
    public DemultiplexedSequence(final String key, final BasicSequence sequence1)
    {
        this(key, sequence1, null);
    }

    public String getKey()
    {
        return key;
    }

    public BasicSequence getSequence1()
    {
        return sequence1;
    }

    public BasicSequence getSequence2()
    {
        return sequence2;
    }
}
