/*
 * Holds the fields of one demultiplexed read behind the DemultiplexedSequence interface; the class
 * is package-private, so instances are created only within this package.
 */
package com.zalvevio.api.clc.util.multiplexing;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.util.List;

class DemultiplexedSequenceImpl implements DemultiplexedSequence {
    private final String name;

    private final List<String> barcodes;
    private final MatchState matchState;

    private final BasicSequence sequence1;
    private final BasicSequence sequence2;

    public DemultiplexedSequenceImpl(String name, List<String> barcodes, MatchState matchState, BasicSequence sequence1, BasicSequence sequence2) {
        this.name = name;
        // The list is stored as given, so later changes made by the caller show through
        // getBarcodes.
        this.barcodes = barcodes;
        this.matchState = matchState;
        this.sequence1 = sequence1;
        this.sequence2 = sequence2;
    }

    /**
     * Single-read form: getSequence2 returns null for results built this way, so callers must
     * handle a missing second sequence.
     */
    public DemultiplexedSequenceImpl(String name, List<String> barcodes, MatchState matchState, BasicSequence sequence1) {
        this(name, barcodes, matchState, sequence1, null);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public List<String> getBarcodes() {
        return this.barcodes;
    }

    @Override
    public MatchState getMatchState() {
        return this.matchState;
    }

    @Override
    public BasicSequence getSequence1() {
        return this.sequence1;
    }

    @Override
    public BasicSequence getSequence2() {
        return this.sequence2;
    }
}
