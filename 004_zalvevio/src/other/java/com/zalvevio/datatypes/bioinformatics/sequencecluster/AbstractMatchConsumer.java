/*
 * Collects read matches (single, paired, spliced, or cloned from existing alignments) and turns
 * them into packed alignment objects for a cluster build. Each incoming read has its read group
 * moved from the group object to a numeric index taken from the subclass's indexer. Every produced
 * alignment goes through recordAlignment, where the subclass's shouldCount decides whether it adds
 * to the match and read totals. A disposed flag gives a one-way life cycle: after cleanup, any
 * method that calls checkNotDisposed throws IllegalStateException.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchDescriptor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;

abstract class AbstractMatchConsumer implements ClusterBuildStrategy {

    /**
     * Factory used by the addCloneOf overloads to copy an existing alignment before it is given a
     * read group and recorded.
     */
    private final SequenceClusterFactory sequenceClusterFactory = FactoryManager.getInstance().getSequenceClusterFactory();
    /**
     * Number of recorded alignments accepted by shouldCount; a paired alignment counts once here.
     */
    private int matchCount = 0;
    /**
     * Number of reads behind the counted alignments: one per alignment, two per paired-end
     * alignment.
     */
    private int readCount = 0;
    private boolean disposed = false;

    @Override
    public final ScatteredLocalAlignment addMatch( BasicSequence sequence, MatchDescriptor matchDescriptor ) {
        // A non-null gap array marks a spliced match. It takes the unpacked transcript, start skip
        // and match flags path through addSplicedMatch, which does its own disposal check and read
        // group indexing.
        int[] gapPositions = matchDescriptor.getGapPositions();
        if( gapPositions != null ) {
            Triple<boolean[], Integer, boolean[]> info = CasTools.getLocalAlignmentInfo( matchDescriptor.getMatchData(), 0 );
            return addSplicedMatch( sequence, matchDescriptor.getMultiMatchCount(), matchDescriptor.getReferencePosition(),
                    info.left(), info.middle(), info.right(), gapPositions, matchDescriptor.getGapSizes() );
        }
        checkNotDisposed();
        indexReadGroup( sequence );
        // Unspliced matches are decoded straight into the packed form, reading the match data from
        // offset 0.
        CasTools.PackedLocalAlignmentInfo info = CasTools.getPackedLocalAlignmentInfo( matchDescriptor.getMatchData(), 0 );
        PackedLocalAlignment result = new PackedLocalAlignment(
                sequence,
                matchDescriptor.getMultiMatchCount(),
                matchDescriptor.getReferencePosition(),
                info );
        recordAlignment( result );
        return result;
    }

    @Override
    public final PairedEndLocalAlignment addPairedMatch( BasicSequence leftSequence, MatchDescriptor leftDescriptor, BasicSequence rightSequence, MatchDescriptor rightDescriptor ) {
        // If either mate has gaps, both mates take the spliced path so the pair is built as one
        // spliced paired alignment.
        if( leftDescriptor.getGapPositions() != null || rightDescriptor.getGapPositions() != null ) {
            Triple<boolean[], Integer, boolean[]> leftInfo = CasTools.getLocalAlignmentInfo( leftDescriptor.getMatchData(), 0 );
            Triple<boolean[], Integer, boolean[]> rightInfo = CasTools.getLocalAlignmentInfo( rightDescriptor.getMatchData(), 0 );
            return addPairedSpliceMatch(
                    leftDescriptor.getMultiMatchCount(),
                    leftSequence,
                    leftDescriptor.getReferencePosition(),
                    leftInfo.left(),
                    leftInfo.middle(),
                    leftInfo.right(),
                    leftDescriptor.getGapPositions(),
                    leftDescriptor.getGapSizes(),
                    rightSequence,
                    rightDescriptor.getReferencePosition(),
                    rightInfo.left(),
                    rightInfo.middle(),
                    rightInfo.right(),
                    rightDescriptor.getGapPositions(),
                    rightDescriptor.getGapSizes() );
        }

        checkNotDisposed();
        CasTools.PackedLocalAlignmentInfo leftInfo = CasTools.getPackedLocalAlignmentInfo( leftDescriptor.getMatchData(), 0 );
        CasTools.PackedLocalAlignmentInfo rightInfo = CasTools.getPackedLocalAlignmentInfo( rightDescriptor.getMatchData(), 0 );
        // Indexes both mates' read groups as a side effect and requires the two indexes to be
        // equal; this takes the place of the indexReadGroup call made on the single-read paths.
        checkReadGroupsAgree( leftSequence, rightSequence );
        PackedPairedEndLocalAlignment alignment = new PackedPairedEndLocalAlignment(
                leftDescriptor.getMultiMatchCount(),
                leftSequence,
                leftDescriptor.getReferencePosition(),
                leftInfo,
                rightSequence,
                rightDescriptor.getReferencePosition(),
                rightInfo );
        recordAlignment( alignment );
        return alignment;
    }

    public final LocalAlignment addMatch( BasicSequence sequence, int multiMatchCount, int referencePosition, boolean[] transcript, int startSkip, boolean[] matchChars ) {
        checkNotDisposed();
        indexReadGroup( sequence );
        PackedLocalAlignment result = new PackedLocalAlignment(
                sequence,
                multiMatchCount,
                referencePosition,
                transcript,
                startSkip,
                matchChars );
        recordAlignment( result );
        return result;
    }

    @Override
    public final LocalAlignment addMatch( BasicSequence sequence, int multiMatchCount, BasicLocalAlignment alignment ) {
        checkNotDisposed();
        indexReadGroup( sequence );
        PackedLocalAlignment result = new PackedLocalAlignment(
                sequence,
                multiMatchCount,
                alignment );
        recordAlignment( result );
        return result;
    }

    public final LocalAlignment addSplicedMatch( BasicSequence sequence, int multiMatchCount, int referencePosition, boolean[] transcript, int startSkip, boolean[] matchChars, int[] gapPositions, int[] gapSizes ) {
        checkNotDisposed();
        indexReadGroup( sequence );
        MutableScatteredLocalAlignment result = new PackedSplicedLocalAlignment(
                sequence,
                multiMatchCount,
                referencePosition,
                transcript,
                startSkip,
                matchChars,
                gapPositions,
                gapSizes );
        // When the gaps leave only one child piece, the alignment is rebuilt as a plain packed
        // alignment from that child, so callers get an unspliced object for a spliced descriptor
        // with a single segment.
        if( result.getChildLocalAlignmentCount() == 1 ) {
            result = new PackedLocalAlignment(
                    sequence,
                    multiMatchCount,
                    result.getChildLocalAlignment( 0 ) );
        }
        recordAlignment( result );
        return result;
    }

    public final PairedEndLocalAlignment addPairedSpliceMatch( int multiMatchCount, BasicSequence leftSequence, int leftReferencePosition, boolean[] leftTranscript, int leftStartSkip, boolean[] leftMatchChars, int[] leftGapPositions, int[] leftGapSizes, BasicSequence rightSequence, int rightReferencePosition, boolean[] rightTranscript, int rightStartSkip, boolean[] rightMatchChars, int[] rightGapPositions, int[] rightGapSizes ) {
        checkNotDisposed();
        checkReadGroupsAgree( leftSequence, rightSequence );
        PackedPairedEndSplicedLocalAlignment alignment = new PackedPairedEndSplicedLocalAlignment( multiMatchCount,
                leftSequence, leftReferencePosition, leftTranscript, leftStartSkip, leftMatchChars, leftGapPositions, leftGapSizes,
                rightSequence, rightReferencePosition, rightTranscript, rightStartSkip, rightMatchChars, rightGapPositions, rightGapSizes );
        recordAlignment( alignment );
        return alignment;
    }

    public final PairedEndLocalAlignment addPairedMatch( int multiMatchCount, BasicSequence leftSequence, int leftReferencePosition, boolean[] leftTranscript, int leftStartSkip, boolean[] leftMatchChars, BasicSequence rightSequence, int rightReferencePosition, boolean[] rightTranscript, int rightStartSkip, boolean[] rightMatchChars ) {
        checkNotDisposed();
        checkReadGroupsAgree( leftSequence, rightSequence );
        PackedPairedEndLocalAlignment alignment = new PackedPairedEndLocalAlignment( multiMatchCount,
                leftSequence, leftReferencePosition, leftTranscript, leftStartSkip, leftMatchChars,
                rightSequence, rightReferencePosition, rightTranscript, rightStartSkip, rightMatchChars );
        recordAlignment( alignment );
        return alignment;
    }

    @Override
    public ScatteredLocalAlignment addCloneOf( ScatteredLocalAlignment alignment, ReadGroup readGroup ) {
        checkNotDisposed();
        // The factory copy is cast to the mutable type so its read group index can be set. The
        // group is resolved through the indexer rather than copied from the source alignment.
        return assignReadGroup( ( MutableScatteredLocalAlignment ) sequenceClusterFactory.createLocalAlignment( alignment ), readGroup );
    }

    public ScatteredLocalAlignment addCloneOf( ScatteredLocalAlignment blueprint, int childIndex, ReadGroup readGroup ) {
        checkNotDisposed();
        return assignReadGroup( ( MutableScatteredLocalAlignment ) sequenceClusterFactory.createLocalAlignment( blueprint, childIndex ), readGroup );
    }

    @Override
    public ScatteredLocalAlignment addCloneOf( ScatteredLocalAlignment blueprint, BasicLocalAlignment[] childAlignments, ReadGroup readGroup ) {
        checkNotDisposed();
        return assignReadGroup( ( MutableScatteredLocalAlignment ) sequenceClusterFactory.createLocalAlignment( blueprint, childAlignments ), readGroup );
    }

    /**
     * Shared tail of the addCloneOf overloads: it overwrites the copy's read group index with the
     * indexer's index for rg and then records it like any newly added match.
     */
    private <T extends MutableScatteredLocalAlignment> T assignReadGroup( T alignment, ReadGroup rg ) {
        alignment.setReadGroupIndex( getReadGroupIndexer().indexOf( rg ) );
        recordAlignment( alignment );
        return alignment;
    }

    @Override
    public final void addAlignment( MutableScatteredLocalAlignment alignment ) {
        checkNotDisposed();
        int readGroupIndex = alignment.getReadGroupIndex();
        // The alignment arrives with an index already assigned, so it is checked against the
        // indexer's range instead of being looked up. An index the indexer does not cover raises
        // IllegalArgumentException before anything is counted.
        if( !getReadGroupIndexer().hasIndex( readGroupIndex ) ) {
            throw new IllegalArgumentException( "It was attempted to add a match with read group index: " + readGroupIndex + ", but the readgroup indexer: " + getReadGroupIndexer() + " does not cover this index. " );
        }
        recordAlignment( alignment );
    }

    /**
     * Example: recording one single alignment and one paired-end alignment gives matchCount 2 and
     * readCount 3.
     */
    private void countMatch( ScatteredLocalAlignment alignment ) {
        matchCount++;
        readCount++;
        if( alignment instanceof PairedEndLocalAlignment ) {
            readCount++;
        }
    }

    @Override
    public abstract ReadGroupIndexer getReadGroupIndexer();

    public final int getMatchCount() {
        checkNotDisposed();
        return matchCount;
    }

    public final int getReadCount() {
        checkNotDisposed();
        return readCount;
    }

    @Override
    public final void cleanup() {
        // A second cleanup throws. The flag is set before onCleanup runs, so onCleanup cannot call
        // getMatchCount, getReadCount or any other method that checks disposal.
        checkNotDisposed();
        disposed = true;
        onCleanup();
    }

    /**
     * Should be called by all public methods to assert that other methods may be
     * called
     */
    final void checkNotDisposed() {
        // The check is split so the throwing code sits in its own method; in the not-disposed case
        // it only reads the flag.
        if( disposed ) {
            ensureNotDisposed();
        }
    }

    /**
     * Does sequence read group indexing. Moves the read group from the _RGO_
     * annotation (the read group itself) to the _RGI_ annotation (its index).
     * Returns 0 if the sequence has no _RGO_ annotation.
     */
    private int indexReadGroup( BasicSequence seq ) {
        ReadGroup rg = (ReadGroup) seq.getAnnotation( RGO );
        if( rg == null ) {
            return 0;
        }

        // The index comes from the indexer, and the annotations are then swapped: _RGI_ is added
        // with the index and _RGO_ is removed. A sequence that already carries only _RGI_
        // therefore yields 0 on a later call.
        int index = getReadGroupIndexer().indexOf( rg );
        // The annotation swap runs inside a no-undo block when the sequence is a ClcObject, so it
        // is not recorded as an undoable edit.
        if( seq instanceof ClcObject ) {
            ( (ClcObject) seq ).startNoUndoBlock();
        }
        seq.addAnnotation( RGI, Integer.valueOf( index ) );
        seq.removeAnnotation( RGO );
        if( seq instanceof ClcObject ) {
            ( (ClcObject) seq ).endNoUndoBlock();
        }
        return index;

    }

    private void checkReadGroupsAgree( BasicSequence left, BasicSequence right ) {
        int leftIndex = indexReadGroup( left );
        int rightIndex = indexReadGroup( right );
        // Example: the left mate's _RGO_ group maps to 2 and the right mate has no _RGO_, so 2 is
        // compared with 0 and the call throws. Both mates' annotations have already been rewritten
        // by then.
        if( leftIndex != rightIndex ) {
            throw new IllegalStateException( "Paired sequences do not agree on read group index - index1 = '" + leftIndex + "', index2 = '" + rightIndex + "'" );
        }
    }

    /* Special AbstractMatchConsumer life cycle methods */
    private final void ensureNotDisposed() {
        throw new IllegalStateException( "Match consumer has been disposed" );
    }

    private void recordAlignment( MutableScatteredLocalAlignment alignment ) {
        // Alignments the subclass declines are not counted. If such an alignment has a sequence,
        // that sequence's usage is raised and lowered again in a balanced pair.
        if( shouldCount( alignment ) ) {
            countMatch( alignment );
        } else if( alignment.hasSequence() ) {
            Sequence seq = alignment.getSequence();
            seq.increaseUsage();
            seq.decreaseUsage();
        }
    }

    /**
     * Subclass predicate deciding whether a recorded alignment adds to matchCount and readCount.
     */
    abstract boolean shouldCount( MutableScatteredLocalAlignment alignment );

    /**
     * Hook run once by cleanup, after the consumer has been marked disposed.
     */
    abstract void onCleanup();

    /**
     * Returns true when the tools report no violation. For a multi-wrapped violation it logs a
     * warning when warnings are enabled and returns false; any other violation throws
     * IllegalArgumentException. Either message is prefixed with the current match count, e.g.
     * "Match #1,234: ".
     */
    protected final boolean checkMatchBounds( ScatteredLocalAlignment alignment, int clusterSize, boolean continueLogging ) {
        ScatteredLocalAlignmentTools.MatchBoundsViolation violation = ScatteredLocalAlignmentTools.checkMatchBounds( alignment, clusterSize, continueLogging );
        if( violation == null ) {
            return true;
        }
        String message = String.format( "Match #%,d: %s", getMatchCount(), violation.getMessage() );
        // Multi-wrapped violations are only logged; all others are thrown
        if( violation.isMultiWrapped() ) {
            if( ClcLogger.Algo.isWarnEnabled() ) {
                ClcLogger.Algo.warn( message );
            }
            return false;
        }
        throw new IllegalArgumentException( message );
    }

    /**
     * Annotation keys holding the read group object before indexing and its integer index after.
     */
    private static final String RGO = "_RGO_";
    private static final String RGI = "_RGI_";

}
