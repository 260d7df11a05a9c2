package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

/**
 * Describes a match of a read to a reference sequence, in the compact form a read mapper gives it.
 */
public interface MatchDescriptor {

    /**
     * The number of places the read matches equally well.
     */
    public int getMultiMatchCount();

    /**
     * The position on the reference where the match's data starts.
     */
    public int getReferencePosition();

    /**
     * The encoded alignment of the read against the reference.
     */
    public byte[] getMatchData();

    /**
     * The positions of the gaps of the alignment.
     */
    public int[] getGapPositions();

    /**
     * The sizes of the gaps at the positions of getGapPositions().
     */
    public int[] getGapSizes();
}
