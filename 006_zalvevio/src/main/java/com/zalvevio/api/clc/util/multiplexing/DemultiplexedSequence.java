/*
 * Describes one demultiplexed read: sample name, barcodes, one or two sequences, and whether its
 * barcodes matched exactly, tolerantly or not at all.
 */
package com.zalvevio.api.clc.util.multiplexing;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.util.List;

public interface DemultiplexedSequence {
    public String getName();

    public List<String> getBarcodes();

    public BasicSequence getSequence1();

    public BasicSequence getSequence2();

    public MatchState getMatchState();

    public enum MatchState {
        MATCH,
        MISMATCH_TOLERANT,
        DOES_NOT_MATCH;
    }
}
