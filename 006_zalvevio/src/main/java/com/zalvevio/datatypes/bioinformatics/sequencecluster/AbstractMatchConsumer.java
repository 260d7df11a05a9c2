/*
 * Turns incoming read matches (single or paired, ungapped or spliced, or copies of existing
 * alignments) into packed mutable alignment objects and hands each to the subclass through
 * addMatchInner, counting only those it accepts. Before storing, a read group object annotated on
 * a read is swapped for its index from the subclass's indexer, and paired mates must end up with
 * the same index. A disposed flag and two counters are the shared state: every add path checks the
 * flag before storing, and cleanup sets it and calls disposeInner. After cleanup, adds, counts and
 * a second cleanup throw IllegalStateException. Subclasses supply storage, the indexer and
 * disposal, and can use checkMatchBounds to screen matches.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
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

abstract class AbstractMatchConsumer implements ComposableMatchConsumer {
    
    /**
     * Used only by the addCloneOf variants; their copies are cast to
     * MutableScatteredLocalAlignment before being stored.
     */
    private final SequenceClusterFactory factory = FactoryManager.getInstance().getSequenceClusterFactory();
    
    /**
     * Both counters grow only when addMatchInner accepts a match; a paired alignment adds one
     * match and two reads, so one single plus one pair gives 2 matches and 3 reads.
     */
    private int matchesConsumed = 0;
    private int readsConsumed = 0;
    private boolean disposed = false;

    @Override
    public final ScatteredLocalAlignment addMatch(BasicSequence sequence, MatchDescriptor match) {
        // Non-null gap positions mean a spliced match: the decoded triple's left, middle and right
        // become main residues, match start and match residues, and the disposed check happens
        // inside addSplicedMatch.
        if (match.getGapPositions()!=null) {
            Triple<boolean[],Integer,boolean[]> alignmentInfo = CasTools.getLocalAlignmentInfo(match.getMatchData(),0);
            return addSplicedMatch(sequence, match.getMultiMatchCount(), match.getReferencePosition(), alignmentInfo.left(), alignmentInfo.middle(), alignmentInfo.right(), match.getGapPositions(), match.getGapSizes());
        } else {
            if (disposed) {
                disposedError();
            }
            // Swaps the read group object annotation for an index before the packed alignment is
            // built from the descriptor's packed data.
            convertReadGroupAnnotation(sequence);
            CasTools.PackedLocalAlignmentInfo pla = CasTools.getPackedLocalAlignmentInfo(match.getMatchData(), 0);
            MutableScatteredLocalAlignment result = new PackedLocalAlignment(sequence, match.getMultiMatchCount(), match.getReferencePosition(), pla);
            addAndCount(result);
            return result;
        }

    }
    
    @Override
    public final PairedEndLocalAlignment addPairedMatch(BasicSequence sequence1, MatchDescriptor match1, BasicSequence sequence2, MatchDescriptor match2) {
        // The packed paired form is used only when neither mate has gaps; if either has them, both
        // go through the spliced path, and a mate's null gap arrays are passed on unchanged.
        if (match1.getGapPositions()==null && match2.getGapPositions()==null) {
            if (disposed) {
                disposedError();
            }
            CasTools.PackedLocalAlignmentInfo pla1 = CasTools.getPackedLocalAlignmentInfo(match1.getMatchData(), 0);
            CasTools.PackedLocalAlignmentInfo pla2 = CasTools.getPackedLocalAlignmentInfo(match2.getMatchData(), 0);
            // Throws IllegalStateException if the mates resolve to different read group indexes;
            // the packed data has already been decoded by then.
            convertReadGroupAnnotationsForPair(sequence1, sequence2);
            // The multi-match count of the pair is taken from the first mate only.
            AbstractPairedLocalAlignment result = new PackedPairedEndLocalAlignment(match1.getMultiMatchCount(), sequence1, match1.getReferencePosition(), pla1, sequence2, match2.getReferencePosition(), pla2);
            addAndCount(result);
            return result;
        } else {
            Triple<boolean[],Integer,boolean[]> alignmentInfo1 = CasTools.getLocalAlignmentInfo(match1.getMatchData(),0);
            Triple<boolean[],Integer,boolean[]> alignmentInfo2 = CasTools.getLocalAlignmentInfo(match2.getMatchData(),0);
            PairedEndLocalAlignment result = addPairedSpliceMatch(match1.getMultiMatchCount(), sequence1, match1.getReferencePosition(), alignmentInfo1.left(), alignmentInfo1.middle(), alignmentInfo1.right(), match1.getGapPositions(), match1.getGapSizes(), sequence2, match2.getReferencePosition(), alignmentInfo2.left(), alignmentInfo2.middle(), alignmentInfo2.right(), match2.getGapPositions(), match2.getGapSizes());
            return result;
        }
    }
    
    public final LocalAlignment addMatch(BasicSequence sequence, int multiMatchCount, int mainStart, boolean[] mainRes, int matchStart, boolean[] matchRes) {
        if (disposed) {
            disposedError();
        }
        convertReadGroupAnnotation(sequence);
        PackedLocalAlignment result = new PackedLocalAlignment(sequence, multiMatchCount, mainStart, mainRes, matchStart, matchRes);
        addAndCount(result);
        return result;
    }
    
    @Override
    public final LocalAlignment addMatch(BasicSequence sequence, int multiMatchCount, BasicLocalAlignment localAlignment) {
        if (disposed) {
            disposedError();
        }
        convertReadGroupAnnotation(sequence);
        PackedLocalAlignment result = new PackedLocalAlignment(sequence, multiMatchCount, localAlignment);
        addAndCount(result);
        return result;
    }

    /**
     * If the gap arrays yield only one child segment, the spliced form is replaced by a plain
     * packed alignment built from that child, so the stored and returned object is the simpler
     * type.
     */
    public final LocalAlignment addSplicedMatch(BasicSequence sequence, int multiMatchCount, int mainStart, boolean[] mainRes, int matchStart, boolean[] matchRes, int[] gapPositions, int[] gapSizes) {
        if (disposed) {
            disposedError();
        }
        convertReadGroupAnnotation(sequence);
        MutableScatteredLocalAlignment result = new PackedSplicedLocalAlignment(sequence, multiMatchCount, mainStart, mainRes, matchStart, matchRes, gapPositions, gapSizes);
        if (result.getChildLocalAlignmentCount()==1) {
            result = new PackedLocalAlignment(sequence, multiMatchCount, result.getChildLocalAlignment(0));
        }
        addAndCount(result);
        return result;
    }

    /**
     * Unlike the single-read version, the paired spliced alignment is stored as built, even when a
     * mate has only one segment.
     */
    public final PairedEndLocalAlignment addPairedSpliceMatch(int multiMatchCount, BasicSequence bs1, int mainStart1, boolean[] mainRes1, int matchStart1, boolean[] matchRes1, int[] gapPositions1, int[] gapSizes1, BasicSequence bs2, int mainStart2, boolean[] mainRes2, int matchStart2, boolean[] matchRes2, int[] gapPositions2, int[] gapSizes2) {
        if (disposed) {
            disposedError();
        }
        convertReadGroupAnnotationsForPair(bs1, bs2);
        PackedPairedEndSplicedLocalAlignment result = new PackedPairedEndSplicedLocalAlignment(multiMatchCount, bs1, mainStart1, mainRes1, matchStart1, matchRes1, gapPositions1, gapSizes1, bs2, mainStart2, mainRes2, matchStart2, matchRes2, gapPositions2, gapSizes2);
        addAndCount(result);
        return result;
    }

    public final PairedEndLocalAlignment addPairedMatch(int multiMatchCount, BasicSequence sequence1, int mainStart1, boolean[] mainRes1, int matchStart1, boolean[] matchRes1, BasicSequence sequence2, int mainStart2, boolean[] mainRes2, int matchStart2, boolean[] matchRes2) {
        if (disposed) {
            disposedError();
        }
        convertReadGroupAnnotationsForPair(sequence1, sequence2);
        PackedPairedEndLocalAlignment result = new PackedPairedEndLocalAlignment(multiMatchCount, sequence1, mainStart1, mainRes1, matchStart1, matchRes1, sequence2, mainStart2, mainRes2, matchStart2, matchRes2);
        addAndCount(result);
        return result;
    }

    /**
     * The copy's read group index is set from the given read group by processAlignment, replacing
     * whatever the original carried.
     */
    @Override
    public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment match, ReadGroup readGroup) {
        if (disposed) {
            disposedError();
        }
        return processAlignment((MutableScatteredLocalAlignment)factory.createLocalAlignment(match), readGroup);
    }

    public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment match, int mainOffset, ReadGroup readGroup) {
        if (disposed) {
            disposedError();
        }
        return processAlignment((MutableScatteredLocalAlignment)factory.createLocalAlignment(match, mainOffset), readGroup);
    }    

    @Override
    public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment match, BasicLocalAlignment[] realignedChildren, ReadGroup readGroup) {
        if (disposed) {
            disposedError();
        }
        return processAlignment((MutableScatteredLocalAlignment)factory.createLocalAlignment(match, realignedChildren), readGroup);
    }    
    
    private <T extends MutableScatteredLocalAlignment> T processAlignment(T match, ReadGroup readGroup) {
        // The index comes from the subclass's indexer, so the copy is tied to this consumer's read
        // groups.
        match.setReadGroupIndex(getReadGroupIndexer().indexOf(readGroup));
        addAndCount(match);
        return match;
    }
    
    /**
     * Takes an already built alignment, so no annotation conversion happens; its stored read group
     * index must be one the indexer covers, or IllegalArgumentException is thrown before anything
     * is stored.
     */
    @Override
    public final void addMatch(MutableScatteredLocalAlignment match) {
        if (disposed) {
            disposedError();
        }
        int readGroupIndex = match.getReadGroupIndex();
        if (!getReadGroupIndexer().hasIndex(readGroupIndex)) {
            throw new IllegalArgumentException("It was attempted to add a match with read group index: " + readGroupIndex + ", but the readgroup indexer: " + getReadGroupIndexer() + " does not cover this index. ");
        }
        addAndCount(match);
    }
    
    private void count(ScatteredLocalAlignment match) {
        matchesConsumed++;
        readsConsumed++;
        if (match instanceof PairedEndLocalAlignment) {
            readsConsumed++;
        }
    }
    
    /**
     * Valid only before cleanup; afterwards it throws IllegalStateException like every other
     * guarded call.
     */
    public final int getMatchCount() {
        checkDisposed();
        return matchesConsumed;
    }

    public final int getReadCount() {
        checkDisposed();
        return readsConsumed;
    }
    
    /**
     * Because checkDisposed runs before the flag is set, a second cleanup throws, and disposeInner
     * runs at most once.
     */
    @Override
    public final void cleanup() {
        checkDisposed();
        disposed = true;
        disposeInner();
    }

    final void checkDisposed() {
        if (disposed) {
            disposedError();
        }
    }

    /**
     * Replaces the "_RGO_" object annotation with the integer index under "_RGI_" and returns that
     * index. A read without "_RGO_", including one already converted, returns 0. For ClcObject
     * reads the two edits sit inside a no-undo block.
     */
    private int convertReadGroupAnnotation(BasicSequence seq) {
        ReadGroup readGroup = (ReadGroup)seq.getAnnotation("_RGO_");
        if (readGroup==null) {
            return 0;
        } else {
            int index = getReadGroupIndexer().indexOf(readGroup);
            if (seq instanceof ClcObject) {
                ((ClcObject)seq).startNoUndoBlock();
            }
            seq.addAnnotation("_RGI_", index);
            seq.removeAnnotation("_RGO_");
            if (seq instanceof ClcObject) {
                ((ClcObject)seq).endNoUndoBlock();
            }
            return index;
        }
    }
    
    /**
     * Because an unannotated read counts as 0, a pair where one mate has a group with index 2 and
     * the other has none fails (2 versus 0), while a group with index 0 next to an unannotated
     * mate passes.
     */
    private void convertReadGroupAnnotationsForPair(BasicSequence bs1, BasicSequence bs2) {
        int index1 = convertReadGroupAnnotation(bs1);
        int index2 =convertReadGroupAnnotation(bs2);
        if (index1!=index2) {
            throw new IllegalStateException("Paired sequences do not agree on read group index - index1 = '"+index1+"', index2 = '"+index2+"'");
        }
    }
    
    private final void disposedError() {
        throw new IllegalStateException("Match consumer has been disposed");
    }

    /**
     * The counters move only when the subclass accepts the match. On rejection, a read sequence
     * that is held directly or cached gets its usage raised and at once lowered.
     */
    private void addAndCount(MutableScatteredLocalAlignment match) {
        if (addMatchInner(match)) {
            count(match);
        } else if (match.hasSequence()) {
            Sequence s = match.getSequence();
            s.increaseUsage();
            s.decreaseUsage();
        }
    }

    /**
     * Implementations should be careful to assure that by the time this method
     * returns the match has the correct sequence, either by keeping a hard
     * reference to it, or by assuring somehow that the sequence has been cached
     * in the UsageCache.
     *
     * @return true if the match was added; false if it was not.
     */
    abstract boolean addMatchInner(MutableScatteredLocalAlignment match);

    @Override
    public abstract ReadGroupIndexer getReadGroupIndexer();

    abstract void disposeInner();
    
    /**
     * Checks the match for match-bounds violations.
     * <p>
     * If the match has no match-bounds violation the routine returns true.
     * <p>
     * If it has a match-bounds violation of a "multi wrap" nature, a warning with the match number is logged and
     * the match is rejected by returning false. Any other violation causes an IllegalArgumentException.
     */
    protected final boolean checkMatchBounds(ScatteredLocalAlignment match, int mainSequenceLength, boolean isCircular) {
        ScatteredLocalAlignmentTools.MatchBoundsViolation violation = ScatteredLocalAlignmentTools.checkMatchBounds(match, mainSequenceLength, isCircular);
        if (violation==null) {
            return true;
        }
        // The number is the count of matches accepted so far, not this match's own position, and
        // fetching it throws if the consumer is disposed. With grouping separators, 12345 prints
        // as "Match #12,345" in a locale that uses commas.
        final String message = String.format("Match #%,d: %s", getMatchCount(), violation.getMessage());
        // Multi-wrap violations only reject the match (false, with a warning when warn logging is
        // on); any other violation aborts with IllegalArgumentException.
        if (violation.isMultiWrapped()) {
            if (ClcLogger.Algo.isWarnEnabled()) {
                ClcLogger.Algo.warn(message);
            }
            return false;
        } else {
            throw new IllegalArgumentException(message);
        }
        
    }
    
}
