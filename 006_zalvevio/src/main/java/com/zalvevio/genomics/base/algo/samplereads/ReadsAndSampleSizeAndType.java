/*
 * Holds a sequence list, a sample size and a truly-random flag in package-visible fields set once
 * by the constructor.
 */
package com.zalvevio.genomics.base.algo.samplereads;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

public class ReadsAndSampleSizeAndType {
    SequenceList reads;
    long sampleSize;
    boolean trulyRandom;

    public ReadsAndSampleSizeAndType(SequenceList reads, long sampleSize, boolean trulyRandom) {
        this.reads = reads;
        this.sampleSize = sampleSize;
        this.trulyRandom = trulyRandom;
    }
}
