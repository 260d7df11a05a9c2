package com.zalvevio.api.genomics.base.rnaseq.match;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;

import java.util.List;

/**
 * A single multialign match result.
 *
 * <p>
 * The interface can return information about the match, the sequences, and the reads + sequences, as well as the paired
 * information
 * </p>
 *
 * <p>
 * Based on the type of data and the type of match, only some methods will be legal (i.e. will not throw
 * UnsupportedOperationExceptions when called).
 * </p>
 *
 */
public interface MultiAlignMatchResult {

    /**
     * Return true if the read is considered a paired read (note this doesn't guarantee the read is properly paired)
     *
     * @return true if the read might be properly paired
     */
    public boolean isPaired();

    /**
     * Return true if the read is properly paired.
     *
     * @return true if the read is properly paired
     *
     * @throws UnsupportedOperationException if the match is not a paired_match
     */
    public boolean isProperPaired() throws UnsupportedOperationException;

    /**
     * The sequence with barcode
     *
     * @throws UnsupportedOperationException if the match is not a single_match
     */
    public BasicSequence getSequenceWithBarcode() throws UnsupportedOperationException;

    /**
     * Return the match infos only for a single read. There is a 1-1 mapping between these and the sequence provided by
     * the {@code getSequenceSingleRead(RnaSeqMatchInfo)} method
     *
     * @throws UnsupportedOperationException if the match is not a single_match
     */
    public List<? extends RnaSeqMatchInfo> getMatchInfosSingleRead() throws UnsupportedOperationException;

    /**
     * Return the single sequence for a single read.
     *
     * @throws UnsupportedOperationException if the match is not a single_match
     */
    public BasicSequence getSequenceSingleRead(RnaSeqMatchInfo match) throws UnsupportedOperationException;

    /**
     * Returns the match infos of the first read of the pair.
     *
     * @throws UnsupportedOperationException if the match is not a paired_match
     */
    public List<? extends RnaSeqMatchInfo> getMatchInfosFirstOfPair() throws UnsupportedOperationException;

    /**
     * Returns the match infos of the second read of the pair.
     *
     * @throws UnsupportedOperationException if the match is not a paired_match
     */
    public List<? extends RnaSeqMatchInfo> getMatchInfosSecondOfPair() throws UnsupportedOperationException;

    /**
     * return the length of the first match in this pair
     *
     * @return the length of the first-of-pair sequence
     *
     * @throws UnsupportedOperationException if the input is not a paired match
     *
     */
    public int getPairedReadFirstOfPairLength(RnaSeqMatchInfo match) throws UnsupportedOperationException;

    /**
     * return the length of the second match in this pair.
     *
     * @return the length of the second-of-pair sequence
     *
     * @throws UnsupportedOperationException if the input is not a paired match
     *
     */
    public int getPairedReadSecondOfPairLength(RnaSeqMatchInfo match) throws UnsupportedOperationException;

    /**
     * return the sequence of the first match in this pair
     *
     * @throws UnsupportedOperationException if the input is not a paired match
     *
     */
    public BasicSequence getSequenceFirstOfPair(RnaSeqMatchInfo match) throws UnsupportedOperationException;

    /**
     * return the sequence of the second match in this pair
     *
     * @throws UnsupportedOperationException if the input is not a paired match
     *
     */
    public BasicSequence getSequenceSecondOfPair(RnaSeqMatchInfo match) throws UnsupportedOperationException;

    /**
     * Return the TLEN measure, for the distance between two points in a paired match.
     *
     * @return the distance between the two mates of a pair
     *
     * @throws UnsupportedOperationException if the input is not a paired match
     *
     */
    public int getPairedDistance(RnaSeqMatchInfo first, RnaSeqMatchInfo second) throws UnsupportedOperationException;
}
