package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;

/**
 * Result of analyzing list of sequence reads.
 */
public class SpikeInCounterResults {
    private SpikeInTable spikeInTable;
    private NucleotideSequenceList unmappedReads;

    /**
     * unmappedReads is no longer tracked for disposal by SpikeInCounter, so its disposal falls to
     * whoever holds this object.
     */
    public SpikeInCounterResults(SpikeInTable spikeInTable, NucleotideSequenceList unmappedReads) {
        this.spikeInTable = spikeInTable;
        this.unmappedReads = unmappedReads;
    }

    /**
     * @return  The spike-in table.
     */
    public SpikeInTable getSpikeInTable() {
        return this.spikeInTable;
    }

    /**
     * @return  Reads that did not map to spike-ins.
     */
    public NucleotideSequenceList getUnmappedReads() {
        return unmappedReads;
    }
}
