/*
 * Unmapped read exposing its sequence, a mate sequence, and whether it is paired.
 */
package com.zalvevio.api.genomics.base.rnaseq.unmapped;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

public interface RnaSeqUnmapped {

    boolean isPaired();

    BasicSequence getSequence();

    BasicSequence getSequenceMate();
}
