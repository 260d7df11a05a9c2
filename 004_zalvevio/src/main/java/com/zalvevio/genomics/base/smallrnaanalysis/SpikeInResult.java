/*
 * Carries the two results of spike-in analysis: the per-spike-in count table and the reads that
 * matched no spike-in, which SpikeInMapper releases from its temporary cleanup so they outlive the
 * analysis.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;

public class SpikeInResult {

    private SpikeInTable table;
    private NucleotideSequenceList sequenceList;

    public SpikeInResult(SpikeInTable table, NucleotideSequenceList sequenceList) {
        this.table = table;
        this.sequenceList = sequenceList;
    }

    public SpikeInTable getTable() {
        return table;
    }

    public NucleotideSequenceList getSequenceList() {
        return sequenceList;
    }
}
