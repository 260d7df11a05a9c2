package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;

/**
 * An interface for consuming sequences and {@link MatchDescriptor}s.
 * <p>
 * 
 * This interface can be used to add alignments to a {@link SequenceCluster}
 * 
 */
public interface MatchConsumer extends Cleanupable {

    /**
     * Adds an alignment to the cluster
     * @param match a sequence - the match read
     * @param desc the alignment descriptor for the match
     * @return a {@link ScatteredLocalAlignment}, containing {@code match}
     *      aligned in accordance with the {@link MatchDescriptor}
     */
    ScatteredLocalAlignment addMatch(BasicSequence match, MatchDescriptor desc);
    
    /**
     * Adds a pair of alignments to the cluster.
     * 
     * @param match the first read
     * @param desc the alignment descriptor for the first read
     * @param mate the second read
     * @param mateDesc the alignment descriptor for the second read
     * @return a {@link PairedEndLocalAlignment}
     */
    PairedEndLocalAlignment addPairedMatch(BasicSequence match, MatchDescriptor desc, BasicSequence mate, MatchDescriptor mateDesc);
    
    /**
     * Adds a match given as a reference range, gap flags for reference and read, and a read
     * position, instead of a MatchDescriptor.
     */
    LocalAlignment addMatch(final BasicSequence refSeq,
            final int refBegin, final int refEnd, final boolean[] refGaps,
            final int readPos, final boolean[] readGaps);

    LocalAlignment addMatch(BasicSequence match, int mainSeqPosition, BasicLocalAlignment clone);

    /**
     * Same as the array-based addMatch, plus the refEdges and readEdges arrays for a spliced
     * match.
     */
    LocalAlignment addSplicedMatch(final BasicSequence refSeq,
            final int refBegin, final int refEnd, final boolean[] refGaps,
            final int readPos, final boolean[] readGaps,
            final int[] refEdges, final int[] readEdges);
    
    
    /**
     * Parameters come in two groups, first read then second read. Each group has reference
     * position and sequence, reference gaps, read position and gaps, then edge arrays.
     */
    PairedEndLocalAlignment addPairedSpliceMatch(
            // First read, reference
            final int refPos1, final BasicSequence ref1, final int refPos2, final boolean[] refGaps1,
            // First read
            final int reads1Pos1, final boolean[] reads1Gaps1,
            final int[] refEdges1, final int[] readEdges1,
            // Second read, reference
            final BasicSequence ref2, final int refPos3, final boolean[] refGaps2,
            // Second read
            final int reads1Pos2, final boolean[] reads1Gaps2,
            final int[] refEdges2, final int[] readEdges2);
    

    /**
     * Add a pair of alignments to the cluster.
     * 
     * @param refBegin reference position of the first read
     * @param ref1 the first read
     * @param refEnd reference end position of the first read
     * @param refGaps reference gaps for the first read
     * @param readBegin read position of the first read
     * @param readGaps read gaps for the first read
     * @param ref2 the second read
     * @param refBegin2 reference position of the second read
     * @param refGaps2 reference gaps for the second read
     * @param readBegin2 read position of the second read
     * @param readGaps2 read gaps for the second read
     * @return a {@link PairedEndLocalAlignment}
     */
    PairedEndLocalAlignment addPairedMatch(int refBegin, BasicSequence ref1, int refEnd, boolean[] refGaps, int readBegin, boolean[] readGaps,
            BasicSequence ref2, int refBegin2, boolean[] refGaps2, int readBegin2, boolean[] readGaps2);

    /**
     * Adds a copy of clone under readGroup. The overloads below also take one child index or an
     * array of children.
     */
    public ScatteredLocalAlignment addCloneOf(final ScatteredLocalAlignment clone, ReadGroup readGroup);

    public ScatteredLocalAlignment addCloneOf(final ScatteredLocalAlignment clone, int childIndex, ReadGroup readGroup);
    
    public ScatteredLocalAlignment addCloneOf(final ScatteredLocalAlignment clone, final BasicLocalAlignment child[], ReadGroup readGroup);

    /**
     * Supplies the indexer for the read groups passed to the addCloneOf methods.
     */
    ReadGroupIndexer getReadGroupIndexer();

    /**
     * Number of matches added so far.
     */
    int getMatchCount();

    /**
     * Number of reads added so far.
     */
    int getReadCount();
}
