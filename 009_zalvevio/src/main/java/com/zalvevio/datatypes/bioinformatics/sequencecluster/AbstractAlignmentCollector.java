package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchDescriptor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;

abstract class AbstractAlignmentCollector implements AlignmentCollector {
    private final SequenceClusterFactory sequenceClusterFactory = FactoryManager.getInstance().getSequenceClusterFactory();

    private int matchCount;
	private int readCount;
    private boolean disposed = false;

    AbstractAlignmentCollector() {
        matchCount = 0;
        readCount = 0;
    }

    /**
    *  Same operation as addSplicedmatch, however in this case matches are described by a {@link com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchDescriptor}
    *
    *  Returns a new local alignment and adds it to the collected alignments.
    *  <b>Important:</b> Any direct changes made to the returned
    *  local alignment will affect the collector directly!
    *
    * @param seq The sequence to align.
    * @param matchDescriptor A match descriptor object
    * @return A new local alignment.
    * @see #addSplicedMatch(BasicSequence, int, int, boolean[], int, boolean[], int[], int[])
    */
    public final ScatteredLocalAlignment addMatch(BasicSequence seq, MatchDescriptor matchDescriptor) {
        if (matchDescriptor.getGapPositions() != null) {
            Triple spliceInfo = CasTools.getLocalAlignmentInfo(matchDescriptor.getMatchData(), 0);
            return addSplicedMatch(seq, matchDescriptor.getMultiMatchCount(), matchDescriptor.getReferencePosition(),
                    (boolean[]) spliceInfo.left(), (Integer) spliceInfo.middle(), (boolean[]) spliceInfo.right(),
                    matchDescriptor.getGapPositions(), matchDescriptor.getGapSizes());
        }

        checkNotDisposed();
        assignReadGroupIndex(seq);
        CasTools.PackedLocalAlignmentInfo info = CasTools.getPackedLocalAlignmentInfo(matchDescriptor.getMatchData(), 0);
        PackedLocalAlignment answer = new PackedLocalAlignment(seq, matchDescriptor.getMultiMatchCount(), matchDescriptor.getReferencePosition(), info);

        appendAlignment(answer);
        recordAlignment(answer);
        return answer;
    }

    /**
    * Same operation as addPairedSpliceMatch, however in this case matches are described by the corresponding MatchDescriptors.
    * @param basicSequence
    * @param matchDescriptor
    * @param basicMateSequence
    * @param mateMatchDescriptor
    * @return the corresponding {@link com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment}
    * @see #addPairedSpliceMatch(int, BasicSequence, int, boolean[], int, boolean[], int[], int[], BasicSequence, int, boolean[], int, boolean[], int[], int[])
    *
    */
    public final PairedEndLocalAlignment addPairedMatch(BasicSequence basicSequence, MatchDescriptor matchDescriptor, BasicSequence basicMateSequence, MatchDescriptor mateMatchDescriptor) {
        if (matchDescriptor.getGapPositions() != null || mateMatchDescriptor.getGapPositions() != null) {
            Triple spliceInfo = CasTools.getLocalAlignmentInfo(matchDescriptor.getMatchData(), 0);
            Triple mateSpliceInfo = CasTools.getLocalAlignmentInfo(mateMatchDescriptor.getMatchData(), 0);
            return addPairedSpliceMatch(matchDescriptor.getMultiMatchCount(), basicSequence, matchDescriptor.getReferencePosition(),
                    (boolean[]) spliceInfo.left(), (Integer) spliceInfo.middle(), (boolean[]) spliceInfo.right(),
                    matchDescriptor.getGapPositions(), matchDescriptor.getGapSizes(),
                    basicMateSequence, mateMatchDescriptor.getReferencePosition(), (boolean[]) mateSpliceInfo.left(),
                    (Integer) mateSpliceInfo.middle(), (boolean[]) mateSpliceInfo.right(),
                    mateMatchDescriptor.getGapPositions(), mateMatchDescriptor.getGapSizes());
        }

        checkNotDisposed();

         CasTools.PackedLocalAlignmentInfo info = CasTools.getPackedLocalAlignmentInfo(matchDescriptor.getMatchData(), 0);
         CasTools.PackedLocalAlignmentInfo mateInfo = CasTools.getPackedLocalAlignmentInfo(mateMatchDescriptor.getMatchData(), 0);

        checkSameReadGroupIndex(basicSequence, basicMateSequence);

        PackedPairedEndLocalAlignment answer = new PackedPairedEndLocalAlignment(matchDescriptor.getMultiMatchCount(), basicSequence, matchDescriptor.getReferencePosition(), info,
                                                                                basicMateSequence, mateMatchDescriptor.getReferencePosition(), mateInfo);
        appendAlignment(answer);
        recordAlignment(answer);
        return answer;
    }

    /**
     *  Returns a new local alignment and adds it to the collected alignments.
     *  <b>Important:</b> Any direct changes made to the returned
     *  local alignment will affect the collector directly!
     *
     * @param seq The sequence to align.
     * @param matchCount The multi match count of the alignment.
     * @param referencePosition The reference position of the first local alignment.
     * @param matches The match array for the first local alignment.
     * @param mismatches The mismatches for the first local alignment.
     * @param indels The indel array for the first local alignment.
     * @return A new local alignment.
     * @throws IllegalArgumentException if any of the arguments does not follow the correct format.
     *
     * @see LocalAlignment#getReferencePosition()
     * @see LocalAlignment#getMatches()
     * @see LocalAlignment#getMismatches()
     * @see LocalAlignment#getIndels()
     */
    public final LocalAlignment addMatch(BasicSequence seq, int matchCount, int referencePosition, boolean[] matches, int mismatches, boolean[] indels) {
        checkNotDisposed();
        assignReadGroupIndex(seq);
        PackedLocalAlignment answer =
                new PackedLocalAlignment(seq, matchCount,
                                          referencePosition, matches, mismatches, indels);
        appendAlignment(answer);
        recordAlignment(answer);
        return answer;
    }

    /**
     *  Returns a new local alignment built from an existing basic local alignment
     *  and adds it to the collected alignments.
     *
     * @param seq The sequence to align.
     * @param multiMatchCount The multi match count of the alignment.
     * @param alignment The local alignment describing the match.
     * @return A new local alignment.
     */
    public LocalAlignment addMatch(BasicSequence seq, int multiMatchCount, BasicLocalAlignment alignment) {
        checkNotDisposed();
        assignReadGroupIndex(seq);
        PackedLocalAlignment answer = new PackedLocalAlignment(seq, multiMatchCount, alignment);
        appendAlignment(answer);
        recordAlignment(answer);
        return answer;
    }

    /**
     *  Returns a new spliced local alignment and adds it to the collected alignments.
     *  A splice with only one child local alignment is stored as a plain local alignment.
     *
     * @param seq The sequence to align.
     * @param multiMatchCount The multi match count of the alignment.
     * @param referencePosition The reference position of the first local alignment.
     * @param matches The match array.
     * @param mismatches The mismatches.
     * @param indels The indel array.
     * @param gapPositions The positions of the splice gaps.
     * @param gapSizes The sizes of the splice gaps.
     * @return A new local alignment.
     */
    public final LocalAlignment addSplicedMatch(BasicSequence seq, int multiMatchCount, int referencePosition, boolean[] matches, int mismatches,
            boolean[] indels, int[] gapPositions, int[] gapSizes) {
        checkNotDisposed();
        assignReadGroupIndex(seq);
        MutableScatteredLocalAlignment answer = new PackedSplicedLocalAlignment(seq, multiMatchCount, referencePosition, matches, mismatches, indels,
                gapPositions, gapSizes);
        if (answer.getChildLocalAlignmentCount() == 1) {
            answer = new PackedLocalAlignment(seq, multiMatchCount, answer.getChildLocalAlignment(0));
        }
        appendAlignment(answer);
        recordAlignment(answer);
        return answer;
    }

    /**
     *  Returns a new spliced paired end local alignment and adds it to the collected alignments.
     *
     * @throws IllegalStateException if the two sequences belong to different read groups.
     */
    public PairedEndLocalAlignment addPairedSpliceMatch(int multiMatchCount, BasicSequence seq, int referencePosition, boolean[] matches, int mismatches,
            boolean[] indels, int[] gapPositions, int[] gapSizes, BasicSequence mateSeq, int mateReferencePosition, boolean[] mateMatches, int mateMismatches, boolean[] mateIndels,
            int[] mateGapPositions, int[] mateGapSizes) {
        checkNotDisposed();
        checkSameReadGroupIndex(seq, mateSeq);
        PackedPairedEndSplicedLocalAlignment answer = new PackedPairedEndSplicedLocalAlignment(multiMatchCount, seq, referencePosition, matches,
                mismatches, indels, gapPositions, gapSizes, mateSeq, mateReferencePosition, mateMatches, mateMismatches, mateIndels, mateGapPositions, mateGapSizes);
        appendAlignment(answer);
        recordAlignment(answer);
        return answer;
    }

    /**
     *  Returns a new paired end local alignment and adds it to the collected alignments.
     *
     * @throws IllegalStateException if the two sequences belong to different read groups.
     */
    public final PairedEndLocalAlignment addPairedMatch(int multiMatchCount, BasicSequence seq, int referencePosition, boolean[] matches, int mismatches,
            boolean[] indels, BasicSequence mateSeq, int mateReferencePosition, boolean[] mateMatches, int mateMismatches, boolean[] mateIndels) {
        checkNotDisposed();
        checkSameReadGroupIndex(seq, mateSeq);
        PackedPairedEndLocalAlignment answer = new PackedPairedEndLocalAlignment(multiMatchCount, seq, referencePosition, matches, mismatches, indels,
                mateSeq, mateReferencePosition, mateMatches, mateMismatches, mateIndels);
        appendAlignment(answer);
        recordAlignment(answer);
        return answer;
    }

    /**
     * Adds a clone of another local alignment to this collecion of
     * alignments.  The clone will inherit its first local alignment
     * from the parameter local alignment.
     * (Like <code>basicSequence.clone()</code>, this operation has no effect on
     * <code>basicLocalAlignment</code>.)
     *
     * @param basicLocalAlignment A local alignment representing an actual match
     * with at least one child local alignment.
     * @return The new local alignment.
     * @throws IllegalArgumentException if <code>basicLocalAlignment</code> does
     * not have at least one child local alignment.
     *
     * @see BasicLocalAlignment#getChildLocalAlignmentCount()
     * @preconditions $basicLocalAlignment != null$
     */
    public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment basicLocalAlignment) {
        return addCloneOf(basicLocalAlignment, (ReadGroup) null);
    }

    /**
     * Adds a clone of another local alignment to this collection of
     * alignments.  The clone will inherit its first local alignment
     * from the parameter local alignment.
     * (Like <code>basicSequence.clone()</code>, this operation has no effect on
     * <code>basicLocalAlignment</code>.)
     *
     * @param basicLocalAlignment A local alignment representing an actual match
     * with at least one child local alignment.
     * @param multiMatchCount	The initial multi match count of the alignment
     * @return The new local alignment.
     * @throws IllegalArgumentException if <code>basicLocalAlignment</code> does
     * not have at least one child local alignment.
     *
     * @see BasicLocalAlignment#getChildLocalAlignmentCount()
     * @see LocalAlignment#getMultiMatchCount()
     * @see LocalAlignment#setMultiMatchCount(int)
     * @preconditions $basicLocalAlignment != null$
     */
    public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment basicLocalAlignment, int multiMatchCount) {
        return addCloneOf(basicLocalAlignment, multiMatchCount, null);
    }

    /**
     * Adds a clone of another local alignment to this collection of
     * alignments.  The clone will inherit its first local alignment
     * from the parameter local alignment.
     * (Like <code>basicSequence.clone()</code>, this operation has no effect on
     * <code>basicLocalAlignment</code>.)
     *
     * @param basicLocalAlignment A local alignment representing an actual match
     * with at least one child local alignment.
     * @param readGroup A read group to be used for the newly added alignment
     * @return The new local alignment.
     * @throws IllegalArgumentException if <code>basicLocalAlignment</code> does
     * not have at least one child local alignment.
     *
     * @see BasicLocalAlignment#getChildLocalAlignmentCount()
     * @preconditions $basicLocalAlignment != null$
     */
    public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment basicLocalAlignment, ReadGroup readGroup) {
        checkNotDisposed();
        return addAlignmentWithGroup((MutableScatteredLocalAlignment) sequenceClusterFactory.createLocalAlignment(basicLocalAlignment), readGroup);
    }

    /**
     * Adds a clone of another local alignment to this collection of
     * alignments.  The clone will inherit its first local alignment
     * from the parameter local alignment.
     * (Like <code>basicSequence.clone()</code>, this operation has no effect on
     * <code>basicLocalAlignment</code>.)
     *
     * @param basicLocalAlignment A local alignment representing an actual match
     * with at least one child local alignment.
     * @param multiMatchCount the initial multiMatchCount for this alignment
     * @param readGroup A read group to be used for the newly added alignment
     * @return The new local alignment.
     * @throws IllegalArgumentException if <code>basicLocalAlignment</code> does
     * not have at least one child local alignment.
     *
     * @see BasicLocalAlignment#getChildLocalAlignmentCount()
     * @preconditions $basicLocalAlignment != null$
     */
    public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment basicLocalAlignment, int multiMatchCount, ReadGroup readGroup) {
        checkNotDisposed();
        return addAlignmentWithGroup((MutableScatteredLocalAlignment) sequenceClusterFactory.createLocalAlignment(basicLocalAlignment, multiMatchCount), readGroup);
    }

    /**
     * Adds another local alignment to this collection of
     * alignments.  The new alignment will get the same position
     * in the consensus as the given one.  Like
     * <code>basicSequence.clone()</code>, this operation has no effect on
     * <code>basicLocalAlignment</code>.
     *
     * @param basicLocalAlignment A local alignment representing an actual match
     * with at least two child local alignment.
     * @param childLocalAlignments Local alignments describing the spliced read to
     *                              be added
     * @param readGroup a read group to be associated with the spliced read
     * @return The new local alignment.
     * @throws IllegalArgumentException if <code>basicLocalAlignment</code> does
     * not have at least two child local alignments.
     *
     * @see BasicLocalAlignment#getChildLocalAlignmentCount()
     */
    public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment basicLocalAlignment, BasicLocalAlignment[] childLocalAlignments, ReadGroup readGroup) {
        checkNotDisposed();
        return addAlignmentWithGroup((MutableScatteredLocalAlignment) sequenceClusterFactory.createLocalAlignment(basicLocalAlignment, childLocalAlignments), readGroup);
    }

    /**
     * Helper method for adding clone, making sure that a proper read group
     * is assigned to the new alignment
     */
    private ScatteredLocalAlignment addAlignmentWithGroup(MutableScatteredLocalAlignment alignment, ReadGroup readGroup) {
        alignment.setReadGroupIndex(this.getReadGroupIndexer().indexOf(readGroup));
        appendAlignment(alignment);
        recordAlignment(alignment);
        return alignment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addMutableAlignment(MutableScatteredLocalAlignment alignment) {
        checkNotDisposed();
        int index = alignment.getReadGroupIndex();
        if (!getReadGroupIndexer().hasIndex(index)) {
            throw new IllegalArgumentException(messages[13] + index + messages[15] + getReadGroupIndexer() + messages[14]);
        }
        appendAlignment(alignment);
        recordAlignment(alignment);
    }

    /**
     * Adds many bookkeeping information to the collection.
     * @param addition	The added alignment.
     */
    protected void recordAlignment(ScatteredLocalAlignment addition) {
        // Update match and read counts.
        matchCount += 1;
        readCount += 1;
        if (addition instanceof PairedEndLocalAlignment) {
            readCount += 1;
        }
    }

    public final int getMatchCount() {
        checkNotDisposed();
        return matchCount;
    }

    public final int getReadCount() {
        checkNotDisposed();
        return readCount;
    }

    // Disposing.

    /** @deprecated use {@link AlignmentCollector#cleanup()} instead */
    @Deprecated
    public final void dispose() {
        cleanup();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void cleanup() {
        checkNotDisposed();
        disposed = true;
        releaseResources();
    }

    /**
     * Stores a new alignment in the implementation-specific storage.
     */
    abstract void appendAlignment(MutableScatteredLocalAlignment alignment);

    /**
     * Provide implementation-specific clean up of your resources.
     * Note that this will be called at most once for each instance (on a serial basis).
     */
    abstract void releaseResources();

    /**
     * Assures that the object has not been disposed yet,
     * and throw an exception if it has.
     *
     * @throws IllegalStateException if the object has already been disposed.
     */
    final void checkNotDisposed() {
        if (disposed)
            throwAlreadyDisposed();
    }

    /** Ensures that a given sequence has a reference to a read group,
     * updating it as necessary according to the current indexer.
     * @return the index of the read group associated with the sequence
     */
    private int assignReadGroupIndex(BasicSequence sequence) {
        ReadGroup group = (ReadGroup) sequence.getAnnotation(messages[10]);
        if (group == null) {
            return 0;
        } else {
            ReadGroupIndexer indexer = getReadGroupIndexer();
            int index = indexer.indexOf(group);
            if (sequence instanceof ClcObject) {
                ((ClcObject)sequence).startNoUndoBlock();
            }
            sequence.addAnnotation(messages[11], index);
            sequence.removeAnnotation(messages[10]);
            if (sequence instanceof ClcObject) {
                ((ClcObject)sequence).endNoUndoBlock();
            }
            return index;
        }
    }

    /** checks whether sequence and mateSequence refers to the same read group
     * (according to the current indexer for this alignemnt collector), and throws a
     * IllegalStateException otherwise.
     */
    private void checkSameReadGroupIndex(BasicSequence sequence, BasicSequence mateSequence) {
        int index = assignReadGroupIndex(sequence);
        int matePairIndex = assignReadGroupIndex(mateSequence);
        if (index != matePairIndex) {
            throw new IllegalStateException(messages[8] + index + messages[9] + matePairIndex + "");
        }
    }


    /**
     *
     * @throws IllegalStateException since this object has been closed
     */
    private final void throwAlreadyDisposed() {
        throw new IllegalStateException(messages[12]);
    }

    /**
     * Validates the placement of an alignment against the splice padding: either every
     * child local alignment separately and their joint extent, or only the main end position.
     *
     * @throws IllegalArgumentException if the alignment does not fit the padding.
     */
    protected final void validateSplices(MutableScatteredLocalAlignment alignment, int splicePadding, boolean throwExceptions) {
        if (throwExceptions) {
            int startP = splicePadding;
            int endP = 0;
            for(int i = 0, count = alignment.getChildLocalAlignmentCount(); i < count; ++i) {
                final int childStart = BasicLocalAlignmentTools.getMainStartWithPrefix(alignment, i);
                final int childEnd = BasicLocalAlignmentTools.getMainEndWithSuffix(alignment, i);
                if (childStart < 0)
                    throw new IllegalArgumentException(messages[3] + i + messages[7] + getMatchCount() + messages[1]);
                if (2 * splicePadding < childEnd)
                    throw new IllegalArgumentException(messages[3] + i + messages[7] + getMatchCount() + messages[2]);
                startP = Math.min(startP, childStart);
                endP = Math.max(endP, childEnd);
            }
            if (splicePadding < (endP - startP))
                throw new IllegalArgumentException(messages[0] + getMatchCount() + messages[6]);
            return;
        }
        if (splicePadding < alignment.getMainEndPosition())
            throw new IllegalArgumentException(messages[0] + getMatchCount() + messages[5] + splicePadding + messages[4] + alignment);
    }

    /**
     * Gets the read group indexer.  Only implementing subclasses will know whether
     * a indexer is available & suitable.
     *
     */
    abstract public ReadGroupIndexer getReadGroupIndexer();

    // Message fragments, stored XOR-encoded.
    private static final String[] messages;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        messages = new String[encoded.length];
        for (int k = 0; k < encoded.length; k++) {
            messages[k] = decode(encoded[k]);
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
