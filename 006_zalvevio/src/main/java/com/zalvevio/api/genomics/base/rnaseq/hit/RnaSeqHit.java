package com.zalvevio.api.genomics.base.rnaseq.hit;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

/**
 * RnaSeqHit represents a match from a read to a reference, as it shows up in
 * the output of a tool.
 */
public interface RnaSeqHit {

    /**
     *
     * @return the number of times that this Hit occurred
     */
    int getCount();

    /**
     * @return nucleotide sequence of this hit, if it is unpaired
     */
    BasicSequence getSequence();

    /**
     *
     * @return  nucleotide sequence  of the "second" of a pair of reads (which
     * is undefined other than not "first")
     */
    BasicSequence getSequenceMate();

    /**
     *
     * @return the long sequence, including any BC/UMI sequence appended at the
     * front, if available. Else the sequence returned is just the nucleotide
     * sequence again.
     */
    BasicSequence getSequenceWithBarcode();

    /**
     *
     * @return true if the read is paired with another read.
     */
    boolean isPaired();

    /**
     *
     * @return true if the read is paired but doesn't map to a common
     * reference/convergence so either the two ends are at different
     * genes and/or the orientation doesn't match
     */
    boolean isBrokenPair();

    /**
     *
     * @return the index of the Gene that this hit was matched to, or null if it was matched
     * to more than one gene.
     *
     */
    Integer getGeneIndex();

    /**
     *
     * @return the index of the Transcript/Isoform that this Hit was matched to, or null
     * if it was matched to more than one transcript/isoform.
     *
     */

    Integer getTranscriptIndex();

    /**
     * When spikeInSizing is used, some maps are spike-ins, and we record this separately
     * Here we return the spike in sequence index, or null if not a spike in.
     *
     * @return if this is a spike-in sequence
     */
    Integer getSpikeInIndex();

}
