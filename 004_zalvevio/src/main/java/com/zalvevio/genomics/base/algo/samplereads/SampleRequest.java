/*
 * Bundles the reads list, how many reads to take from it, and whether to pick them at random, as
 * one sampling alglet input.
 */
package com.zalvevio.genomics.base.algo.samplereads;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;

public class SampleRequest {

    NucleotideSequenceList reads;
    long sampleCount;
    boolean randomSampling;

    public SampleRequest(NucleotideSequenceList reads, long sampleCount, boolean randomSampling) {
        this.reads = reads;
        this.sampleCount = sampleCount;
        this.randomSampling = randomSampling;
    }
}
