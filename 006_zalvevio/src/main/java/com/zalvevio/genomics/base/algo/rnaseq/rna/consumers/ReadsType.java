/*
 * Gives the weight a read of each kind adds to a count: paired and broken reads take it from the
 * counting scheme, and single reads always add one.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;

public enum ReadsType {

    PAIRED, BROKEN, SINGLE;

    public int count(final RnaSeqInterpreter.PairedReadsCountingScheme pairedReadsCountingScheme) {
        switch (this) {
        case PAIRED:
            return pairedReadsCountingScheme.getPairedCount();
        case BROKEN:
            return pairedReadsCountingScheme.getBrokenCount();
        case SINGLE:
            return 1;
        }
        throw new IllegalStateException("Unknown ReadsType " + this);
    }
}
