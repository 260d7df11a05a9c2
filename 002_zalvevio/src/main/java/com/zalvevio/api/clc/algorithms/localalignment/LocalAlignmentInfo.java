package com.zalvevio.api.clc.algorithms.localalignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;

/**
 * Information about an alignment
 *
 *
 */
public interface LocalAlignmentInfo {
    /**
     * Pairing is reported through separate flags; left of pair and first of pair are distinct
     * queries, so neither should be derived from the other.
     */
    public boolean isPaired();

    public boolean isLeftOfPair();

    public boolean isFirstOfPair();

    /**
     * Index of the child within the scattered local alignment it belongs to.
     */
    public int getChildIndex();

    public LocalCursor getLocalCursor();

    public ReadGroup getReadGroup();

    /**
     * For a paired read. The length of the prefix in one of the reads.
     * <p/>
     * For single reads this is always the same.
     *
     * @return length of prefix
     */
    public int getPrefixLength();


    /**
     * For a paired read. Length of suffix in one of the reads.
     * <p/>
     * For single reads this is always the same
     *
     * @return Length of suffix in one of the reads
     */
    public int getSuffixLength();
}
