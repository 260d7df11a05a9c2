/*
 * Implements the editing operations for an assembly cluster. A cluster holds a main sequence, an
 * optional consensus, and matches; each match is made of child local alignments placed in one
 * shared global alignment. Most edits come as a pair: a can… check writes its reason for refusing
 * into an optional StringBuilder, and an action method reruns that check and throws if it fails.
 * The action then hands the structural change to SequenceClusterTools and recomputes either the
 * main sequence and conflict annotations (when there is no consensus) or the consensus over the
 * columns affected. Last, it drops the columns that became all gaps. Edits can shift columns, so
 * the methods build fresh indexers after a change rather than reusing old ones. In circular
 * clusters a match can wrap past the alignment end, and such cases either widen the update to the
 * whole alignment or shift columns by the alignment length.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexerTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterFacade;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ModificationCallback;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConflictTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConsensusTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ClusterSpecialLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

/**
 * Holds no state of its own apart from the factory, so every method works directly on the cluster
 * it is given.
 */
public final class AssemblySequenceClusterFacadeImpl implements AssemblySequenceClusterFacade
{

    /**
     * Used only for trace output of the old and new coordinates when the ends of a child alignment
     * are moved.
     */
    private static final Logger LOGGER = ClcLogger.Datatype;

    /**
     * Taken from the session-wide FactoryManager at construction. It is used only when
     * addMatchesUndoable is asked to clone the matches it receives.
     */
    private final SequenceClusterFactory clusterFactory;

    public AssemblySequenceClusterFacadeImpl()
    {
        this.clusterFactory = FactoryManager.getInstance().getSequenceClusterFactory();
    }


    /**
     * Checks whether the aligned columns alignStart up to alignEnd of the sequence at locator may
     * be replaced by newAlignedSymbols, in which a byte of -1 is a gap. On refusal it appends a
     * reason to sb when sb is non-null and returns false. The checks run in order, and the first
     * one that fails decides the message.
     */
    @Override public boolean canReplaceSymbols(final AssemblySequenceCluster cluster, SequenceLocator locator,
                                               int alignStart, int alignEnd, byte[] newAlignedSymbols,
                                               MultiIndexer multiIndexer,
                                               StringBuilder sb)
    {
        final GlobalAlignment globalAlignment = cluster.getGlobalAlignment();
        // Whether unaligned ends count changes which child alignments the column range intersects,
        // so this same flag is passed to every findIntersectingChild call.
        final boolean includeEnds = multiIndexer.isIncludingUnalignedEnds();
        final Sequence s = multiIndexer.getSequence(locator);
        final boolean isMain = s == cluster.getMainSequence(), hasConsensus = cluster.getConsensus() != null,
                isConsensus = hasConsensus && s == cluster.getConsensus().getSequence();

        // With a consensus present, the main sequence is a reference and cannot be edited. Without
        // one, the main sequence is itself the editable consensus.
        if (hasConsensus && isMain)
        {
            if (sb != null) sb.append("Cannot edit reference sequence");
            return false;
        }

        int childCount = multiIndexer.getSequenceChildCount(locator), matchIndex, childIndex;

        // matchIndex -1 marks the main sequence and -2 the consensus, each with the single child
        // 0. Every later check guarded by 0 <= matchIndex therefore applies to matches only.
        if (isMain)
        {
            matchIndex = -1;
            childIndex = 0;
        }
        else if (isConsensus)
        {
            matchIndex = -2;
            childIndex = 0;
        }
        else
        {
            // For a match, exactly one child may be touched: the search from child 0 finds the
            // first intersecting child, and a second search starting after it must find none.
            matchIndex = ((IndexSequenceLocator)locator).getIndex();
            childIndex = globalAlignment.findIntersectingChild(includeEnds, matchIndex, alignStart, alignEnd, 0);
            if (childIndex < 0)
            {
                if (sb != null) sb.append("Nothing to edit");
                return false;
            }

            if (0 <= globalAlignment.findIntersectingChild(includeEnds, matchIndex, alignStart, alignEnd, childIndex + 1))
            {
                if (sb != null) sb.append("Cannot edit more than one child alignment at once");
                return false;
            }
        }

        // Converting the column bounds into positions of that child gives the residues being
        // replaced, and lengthDiff is residues added minus residues removed. For example, columns
        // 10..15 covering residues 8..12, replaced by 5 bytes of which 2 are gaps, give 3 symbols
        // and lengthDiff = 3 - 4 = -1.
        BasicIndexer basicIndexer = new DefaultBasicIndexer(multiIndexer, locator, childIndex);
        int seqStart = RegionTools.convertFromAlignmentCoordinates(alignStart, basicIndexer);
        int seqEnd = RegionTools.convertFromAlignmentCoordinates(alignEnd, basicIndexer);
        int symbolCount = newAlignedSymbols.length - ArrayTools.countOccurrences(newAlignedSymbols, (byte) -1);
        int lengthDiff = symbolCount - (seqEnd - seqStart);

        // A lengthDiff equal to minus the full length means every residue goes. That is refused
        // for the main sequence, for the consensus and for the last remaining match; other matches
        // may be emptied.
        if (lengthDiff == -s.getLength() && (isMain || isConsensus || cluster.getMatchCount() == 1))
        {
            if (sb != null) sb.append("Cannot delete all residues of " +
                    (isMain || isConsensus ? "consensus sequence" : "last match"));
            return false;
        }

        // Only growth of a match in a circular cluster can make it cover more than the main
        // length, so only that case needs the coverage test.
        if (0 <= matchIndex && cluster.isCircular() && 0 < lengthDiff)
        {
            ScatteredLocalAlignment match = cluster.getMatch(matchIndex);
            DoubleInt currentRange = BasicLocalAlignmentTools.getMainCoverageWithUnalignedEnds(match);
            BasicLocalAlignment child = match.getChildLocalAlignment(childIndex);

            // Residues inserted at or before the child's first match position lengthen the
            // unaligned prefix to the left by lengthDiff; residues inserted at or after its end
            // lengthen the suffix. For example, with main length 100 and coverage 10..95, a
            // lengthDiff of 8 moves n1 to 2 (span 93, allowed), while 20 moves it to -10 (span
            // 105, refused).
            if (seqStart <= child.getMatchStartPosition())
                currentRange.n1 = Math.min(currentRange.n1,
                        BasicLocalAlignmentTools.getMainStartWithPrefix(match, childIndex) - lengthDiff);
            else if (child.getMatchEndPosition() <= seqStart)
                currentRange.n2 = Math.max(currentRange.n2,
                        BasicLocalAlignmentTools.getMainEndWithSuffix(match, childIndex) + lengthDiff);
            if (cluster.getMainSequenceLength() < currentRange.n2 - currentRange.n1)
            {
                if (sb != null) sb.append("Edit would cause multi-wrapping");
                return false;
            }
        }

        // When the only match has a single child, the edit must leave at least one usable column.
        // That can be a kept match residue outside the edited columns, or a new non-gap symbol
        // placed over a column where the main sequence has a residue.
        if (0 <= matchIndex && childCount == 1 && cluster.getMatchCount() == 1)
        {
            // These coordinates exclude unaligned ends. matchPositions holds one entry per column
            // starting at matchStart, so alignPos - matchStart indexes it.
            int matchStart = globalAlignment.getMatchStart(false, matchIndex, childIndex);
            int matchEnd = globalAlignment.getMatchEnd(false, matchIndex, childIndex);
            int[] matchPositions = globalAlignment.getMatchPositions(false, matchIndex, childIndex);

            // Returns true at the first qualifying column; finishing the loop without one means
            // the edit would leave the match with nothing.
            for (int alignPos = matchStart; alignPos < matchEnd; alignPos++)
            {
                if (alignPos < alignStart && 0 <= matchPositions[alignPos - matchStart]) return true;
                if (alignEnd <= alignPos && 0 <= matchPositions[alignPos - matchStart]) return true;
                // The upper bound alignStart + newAlignedSymbols.length keeps alignPos -
                // alignStart inside the new symbol array.
                if (alignStart <= alignPos && alignPos < alignStart + newAlignedSymbols.length &&
                        0 <= newAlignedSymbols[alignPos - alignStart] &&
                        0 <= globalAlignment.getMainPosition(false, alignPos)) return true;
            }
            if (sb != null) sb.append("Cannot delete all aligned resides of last match");
            return false;
        }

        // Reached when none of the refusal rules fired, including every edit of the main sequence
        // or consensus that passed the first checks.
        return true;
    }

    /**
     * Runs canReplaceSymbols first and turns its reason into an IllegalArgumentException, so
     * callers get the same rules whether or not they checked beforehand.
     */
    @Override public void replaceSymbolsUndoable(final AssemblySequenceCluster cluster,
                                                 SequenceLocator locator, int alignStart, int alignEnd,
                                                 byte[] alignedSymbols, MultiIndexer multiIndexer,
                                                 ModificationCallback modificationCallback)
    {
        StringBuilder sb = new StringBuilder();
        if (!canReplaceSymbols(cluster, locator, alignStart, alignEnd, alignedSymbols, multiIndexer, sb))
            throw new IllegalArgumentException(sb.toString());

        // For a match, the child index is found again with the same search the check used, which
        // already guaranteed exactly one intersecting child. The main sequence and consensus use
        // the overload without a child index.
        if (locator instanceof IndexSequenceLocator)
        {
            int matchIndex = ((IndexSequenceLocator)locator).getIndex();
            int childIndex = cluster.getGlobalAlignment().findIntersectingChild(multiIndexer.isIncludingUnalignedEnds(),
                    matchIndex, alignStart, alignEnd, 0);
            SequenceClusterTools.replaceSymbols(
                    cluster, locator, childIndex, alignStart, alignEnd, alignedSymbols, multiIndexer, modificationCallback);
        }
        else
            SequenceClusterTools.replaceSymbols(
                    cluster, locator, alignStart, alignEnd, alignedSymbols, multiIndexer, modificationCallback);

        // Replacing residues with gaps can leave columns that hold only gaps, and those are
        // dropped after the edit.
        SequenceClusterTools.removeAllGapColumns(cluster);
    }

    /**
     * Checks whether the selection of the cluster's active sequence may be deleted. It applies the
     * reference, whole-sequence and last-match rules of canReplaceSymbols to a selection given in
     * sequence positions, which may have several intervals.
     */
    @Override public boolean canDeleteSelection(final AssemblySequenceCluster cluster, StringBuilder sb)
    {
        Sequence s = cluster.getActiveSequence();
        if (s == null || s.getSelection().getRegion() == null)
        {
            if (sb != null) sb.append("No selection");
            return false;
        }

        final boolean isMain = s == cluster.getMainSequence();
        final boolean hasConsensus = cluster.getConsensus() != null,
                isConsensus = hasConsensus && s == cluster.getConsensus().getSequence();

        if (hasConsensus && isMain)
        {
            if (sb != null) sb.append("Cannot edit reference sequence");
            return false;
        }

        Region selectedRegion = s.getSelection().getRegion();
        // Ordering the intervals and merging overlaps makes getSize count each selected position
        // once, so comparing it with the length detects a selection of the whole sequence.
        Region region = RegionTools.getOrderedRegionWithoutOverlaps(selectedRegion);

        if (s.getLength() == region.getSize())
        {
            if (isMain || isConsensus)
            {
                if (sb != null) sb.append("Cannot delete all residues of consensus sequence");
                return false;
            }
            else if (cluster.getMatchCount() == 1)
            {
                if (sb != null) sb.append("Cannot delete all residues of last match");
                return false;
            }
        }

        // For the only match, one flag is kept per residue of the match. A flag is set where some
        // child aligns that residue against a main residue, which is when both iterators yield
        // non-negative positions in the same step.
        if (!isMain && !isConsensus && cluster.getMatchCount() == 1)
        {
            ScatteredLocalAlignment match = cluster.getMatch(cluster.getMatchNumber(s.getId()));
            boolean[] matchResidues = new boolean[match.getBasicSequence().getLength()];

            for (int i = 0, n = match.getChildLocalAlignmentCount(); i < n; i++)
            {
                BasicLocalAlignment child = match.getChildLocalAlignment(i);

                IntegerIterator mainIt = child.getMainSequencePositionIterator();
                IntegerIterator matchIt = child.getMatchSequencePositionIterator();

                // The two iterators walk the child column by column in lockstep, and a negative
                // value marks a gap in that sequence.
                while (mainIt.hasNext())
                {
                    int mainPos = mainIt.next();
                    int matchPos = matchIt.next();

                    if (0 <= mainPos && 0 <= matchPos) matchResidues[matchPos] = true;
                }
            }

            // Interval ends are used as half-open bounds when clearing the selected residues. For
            // example, an interval 3..7 clears flags 3, 4, 5 and 6.
            for (Interval interval: region)
                Arrays.fill(matchResidues, interval.getFirstPos().getMin(), interval.getLastPos().getMax(), false);

            // No flag left means the deletion would leave the last match with no residue aligned
            // to the main sequence.
            if (ArrayTools.indexOf(matchResidues, true) < 0)
            {
                if (sb != null) sb.append("Cannot delete all aligned residues of last match");
                return false;
            }
        }

        return true;
    }


    /**
     * Deletes the active sequence's selection, after the same check as canDeleteSelection, by
     * replacing each selected stretch with gaps through replaceSymbols.
     */
    @Override public void deleteSelectionUndoable(final AssemblySequenceCluster cluster,
                                                  final ModificationCallback modificationCallback)
    {
        StringBuilder sb = new StringBuilder();
        if (!canDeleteSelection(cluster, sb))
            throw new IllegalArgumentException(sb.toString());

        MultiIndexer multiIndexer = new SequenceClusterIndexer(cluster, true);
        Sequence s = cluster.getActiveSequence();
        SequenceLocator locator = multiIndexer.getSequenceLocator(s);
        Region selectedRegion = s.getSelection().getRegion();

        if (selectedRegion == null) return;

        Region normalizedRegion = RegionTools.getOrderedRegionWithoutOverlaps(selectedRegion);
        int childCount = multiIndexer.getSequenceChildCount(locator);
        List<Region> deleteForChild = new ArrayList<Region>(childCount);

        // A single child takes the whole selection. Otherwise the selection, given in positions of
        // the whole sequence, is cut at every child separator, and child i receives the part
        // between separator i and separator i + 1; a null part is skipped below.
        if (childCount == 1)
        {
            deleteForChild.add(normalizedRegion);
        }
        else
        {
            int[] separators = new int[childCount - 1];
            for (int i = 0; i < separators.length; i++)
                separators[i] = multiIndexer.getSequenceChildSeparator(locator, i + 1);
            Region slicedRegion = RegionTools.getSlicedRegion(normalizedRegion, separators);

            for (int childIndex = 0; childIndex < childCount; childIndex++)
                deleteForChild.add(slicedRegion.getIntersection(
                        multiIndexer.getSequenceChildSeparator(locator, childIndex),
                        multiIndexer.getSequenceChildSeparator(locator, childIndex + 1)));
        }

        // Children and intervals are handled from last to first. Deleting one stretch therefore
        // never moves the positions of the stretches still waiting, which all lie earlier in the
        // sequence.
        for (int childIndex = childCount - 1; 0 <= childIndex; childIndex--)
        {
            Region region = deleteForChild.get(childIndex);
            if (region != null)
            {
                for (int i = region.numIntervals() - 1; i >= 0; i--)
                {
                    // Each deletion reshapes the alignment, so a new indexer and locator are built
                    // for every interval instead of reusing those of the previous step.
                    MultiIndexer newMultiIndexer = new SequenceClusterIndexer(cluster, true);
                    locator = newMultiIndexer.getSequenceLocator(s);

                    Interval interval = region.getIntervalAt(i);
                    BasicIndexer basicIndexer = new DefaultBasicIndexer(newMultiIndexer, locator, childIndex);

                    int start = interval.getFirstPos().getMin(), end = interval.getLastPos().getMax();
                    // An empty interval has nothing to delete.
                    if (start == end) continue;

                    // The interval ends are mapped to columns and swapped if they come out
                    // reversed, which keeps the length of the gap array non-negative.
                    int globalStart = RegionTools.convertFirstPosition(start, basicIndexer);
                    int globalEnd = RegionTools.convertLastPosition(end, basicIndexer);

                    if (globalEnd < globalStart)
                    {
                        int tmp = globalStart;
                        globalStart = globalEnd;
                        globalEnd = tmp;
                    }

                    // A row of -1 bytes, one per column, makes replaceSymbols put gaps over those
                    // columns and so removes the residues.
                    byte[] gaps = new byte[globalEnd - globalStart];
                    Arrays.fill(gaps, (byte) -1);

                    SequenceClusterTools.Deletion deletion = SequenceClusterTools.replaceSymbols(
                            cluster, locator, childIndex, globalStart, globalEnd, gaps, newMultiIndexer,
                            modificationCallback);
                    // If the whole match was removed, its locator and children no longer exist, so
                    // the method cleans up and stops. If only this child was removed, its
                    // remaining intervals are skipped and the loop moves on to the previous child.
                    if (deletion == SequenceClusterTools.Deletion.MATCH_DELETED)
                    {
                        SequenceClusterTools.removeAllGapColumns(cluster);
                        return;
                    }
                    else if (deletion == SequenceClusterTools.Deletion.CHILD_DELETED) break;
                }
            }
        }

        SequenceClusterTools.removeAllGapColumns(cluster);
    }


    /**
     * True when alignPos is the first aligned column of the part's child, with unaligned ends
     * ignored; special parts never count. A TAIL part shows the wrapped piece of a child past the
     * alignment end, so its column is shifted by the alignment length first. For example, with
     * length 1000 and a child aligned from 1005, a TAIL part at column 5 becomes 1005 and matches.
     */
    @Override public boolean isAlignmentStartPoint(AssemblySequenceCluster cluster,
                                                   ConsensusIndexer indexer, SequencePart part, int alignPos)
    {
        if (part.isSpecial()) return false;
        DoubleInt range = getAlignedRange(indexer, part.locator(), part.childIndex());
        if (part.wrap() == Wrap.TAIL) alignPos += indexer.getLength();
        return alignPos == range.n1;
    }


    /**
     * Same test against the end column. With length 1000 and a child aligned over 990..1010, a
     * TAIL part at column 10 becomes 1010 and matches the end.
     */
    @Override public boolean isAlignmentEndPoint(AssemblySequenceCluster cluster,
                                                 ConsensusIndexer indexer, SequencePart part, int alignPos)
    {
        if (part.isSpecial()) return false;
        DoubleInt range = getAlignedRange(indexer, part.locator(), part.childIndex());
        if (part.wrap() == Wrap.TAIL) alignPos += indexer.getLength();
        return alignPos == range.n2;
    }


    /**
     * Converts a column range shown on a HEAD or TAIL part into unwrapped columns of the child; a
     * part that does not wrap is returned unchanged. With length 1000 and a child over 990..1010:
     * HEAD range 995..1000 becomes 995..1010, TAIL range 0..4 becomes 990..1004, and TAIL range
     * 3..4 becomes 1003..1004.
     */
    @Override public DoubleInt unwrapAlignmentEndPointRange(AssemblySequenceCluster cluster,
                                                            ConsensusIndexer indexer, SequencePart part,
                                                            int alignStart, int alignEnd)
    {
        DoubleInt result = new DoubleInt(alignStart, alignEnd);
        if (part.wrap() == Wrap.NO) return result;

        DoubleInt current = getAlignedRange(indexer, part.locator(), part.childIndex());
        int length = indexer.getLength();

        // A HEAD range is extended only when the child really crosses the alignment length and the
        // range ends exactly at that wrap point.
        if (part.wrap() == Wrap.HEAD && current.n1 <= length && length < current.n2)
        {
            if (alignEnd == length) result.n2 = current.n2;
        }

        // A TAIL range is shifted by the length at both ends. When it starts at column 0 of a
        // crossing child, its start jumps to the child's real start instead, so the range spans
        // both pieces.
        if (part.wrap() == Wrap.TAIL)
        {
            if (current.n1 < length && length <= current.n2 && alignStart == 0)
                result.n1 = current.n1;
            else
                result.n1 += length;
            result.n2 += length;
        }

        return result;
    }

    /**
     * Returns the child's start and end columns from the variant of the indexer that excludes
     * unaligned ends, whatever the given indexer includes, so start and end points always refer to
     * aligned residues.
     */
    private DoubleInt getAlignedRange(ConsensusIndexer indexer, SequenceLocator locator, int childIndex)
    {
        ConsensusIndexer excludeEndsIndexer = indexer.getExcludeEndsIndexer();
        return new DoubleInt(
                excludeEndsIndexer.getSequenceStart(locator, childIndex),
                excludeEndsIndexer.getSequenceEnd(locator, childIndex));
    }


    /**
     * Allows only shrinking a child to newAlignStart..newAlignEnd. The new range must lie inside
     * the current one, be non-empty, and keep at least one match residue between its ends; this
     * check reports no reason.
     */
    @Override public boolean canMoveLocalAlignmentEnds(final AssemblySequenceCluster cluster,
                                                       MultiIndexer indexer,
                                                       SequenceLocator locator, int childIndex,
                                                       int newAlignStart, int newAlignEnd)
    {
        int currentAlignStart = indexer.getSequenceStart(locator, childIndex);
        if (newAlignStart < currentAlignStart) return false;
        int currentAlignEnd = indexer.getSequenceEnd(locator, childIndex);
        if (currentAlignEnd < newAlignEnd) return false;
        if (newAlignEnd <= newAlignStart) return false;

        // A negative position result is turned into its bitwise complement, so -6 becomes 5, which
        // lets a column without a residue still map to a position. Equal start and end positions
        // mean no residue would remain inside.
        int newChildStart = indexer.getSequencePosition(locator, childIndex, newAlignStart);
        if (newChildStart < 0) newChildStart = ~newChildStart;
        int newChildEnd = indexer.getSequencePosition(locator, childIndex, newAlignEnd);
        if (newChildEnd < 0) newChildEnd = ~newChildEnd;

        if (newChildStart == newChildEnd) return false;

        // In a circular cluster, trimming turns aligned residues outside the new ends into
        // unaligned prefix or suffix, and that can stretch the match's coverage of the main
        // sequence.
        if (cluster.isCircular() && (currentAlignStart < newAlignStart || newAlignEnd < currentAlignEnd))
        {
            BasicIndexer basicIndexer = new DefaultBasicIndexer(indexer, locator, childIndex);
            int newMatchStart = RegionTools.convertFromAlignmentCoordinates(newAlignStart, basicIndexer),
                    newMatchEnd = RegionTools.convertFromAlignmentCoordinates(newAlignEnd, basicIndexer);

            ScatteredLocalAlignment sla =
                    cluster.getMatch(((IndexSequenceLocator)locator).getIndex());
            DoubleInt currentRange = BasicLocalAlignmentTools.getMainCoverageWithUnalignedEnds(sla);

            // The cursor walks the child with unaligned ends included. The do-while examines the
            // cursor's first position before next() is tried, and it counts GAP_RES columns whose
            // match position falls before the new start (prefix) or at or after the new end
            // (suffix).
            LocalCursor cursor = BasicLocalAlignmentTools.createLocalCursor(
                    null, cluster.getMainSequenceLength(), sla, childIndex, UnalignedEnds.INCLUDE);

            int convertedPrefixCount = 0, convertedSuffixCount = 0;

            do
            {
                if (cursor.alignType() == BasicLocalAlignmentCursor.AlignType.GAP_RES)
                {
                    if (cursor.matchPosition() < newMatchStart) convertedPrefixCount++;
                    if (newMatchEnd <= cursor.matchPosition()) convertedSuffixCount++;
                }
            }
            while (cursor.next());

            // The counts push the coverage beyond the current prefix and suffix, and a span longer
            // than the main length is refused. For example, with main length 100, a prefix start
            // of 3, 5 converted residues and an end of 99, the span is 99 - (-2) = 101, which is
            // refused.
            currentRange.n1 = Math.min(currentRange.n1,
                    BasicLocalAlignmentTools.getMainStartWithPrefix(
                            sla, childIndex) - convertedPrefixCount);
            currentRange.n2 = Math.max(currentRange.n2,
                    BasicLocalAlignmentTools.getMainEndWithSuffix(
                            sla, childIndex) + convertedSuffixCount);

            if (cluster.getMainSequenceLength() < currentRange.n2 - currentRange.n1)
                return false;
        }

        return true;
    }

    /**
     * Moves the child's ends after the check, which throws IllegalArgumentException on refusal. It
     * then refreshes the main sequence and conflict annotations, or the consensus, over a narrow
     * or a full range depending on whether the move changed the alignment's layout.
     */
    @Override public void moveLocalAlignmentEndsUndoable(final AssemblySequenceCluster cluster,
                                                         MultiIndexer multiIndexer, SequenceLocator locator,
                                                         int childIndex, int start, int end)
    {
        if (!canMoveLocalAlignmentEnds(cluster, multiIndexer, locator, childIndex, start, end))
            throw new IllegalArgumentException(
                    "cannot move child local aligment " + locator + "/" + childIndex +
                            " in cluster '" + cluster + "' to " + start + ".." + end);

        int newIndex;
        ScatteredLocalAlignment match = cluster.getMatch(((IndexSequenceLocator)locator).getIndex());
        int matchCount = cluster.getMatchCount();
        String id = match.getId();
        BasicLocalAlignment child = match.getChildLocalAlignment(childIndex);

        // Old coordinates are recorded before the move, because afterwards the indexers and the
        // global alignment describe the new layout. The old end column comes from an indexer
        // without unaligned ends.
        int oldAlignmentLength = multiIndexer.getLength();
        int oldSequenceStart = multiIndexer.getSequenceStart(locator, childIndex);
        int oldSequencePos = multiIndexer.getSequencePosition(locator, childIndex, oldSequenceStart);

        int oldSequenceEnd = multiIndexer.getSequenceEnd(locator, childIndex);

        MultiIndexer multiIndexerWithoutUnalignedEnds = new SequenceClusterIndexer(cluster, false);
        final BasicIndexer oldMatchIndexProvider =
                new DefaultBasicIndexer(multiIndexerWithoutUnalignedEnds, locator, childIndex);

        final GlobalAlignment oldGlobalAlignment = cluster.getGlobalAlignment();
        final int oldAlignmentStart = oldGlobalAlignment.getAlignmentPositionMain(
                false, child.getMainStartPosition(), child.getMatchStartOffset() == 0);
        int oldAlignmentEnd = oldMatchIndexProvider.getSequenceEnd();

        int oldMatchStartOffset = child.getMatchStartOffset();
        int oldMatchEndOffset = child.getMatchEndOffset();

        SequenceClusterTools.moveLocalAlignmentEnds(cluster, multiIndexer, locator, childIndex, start, end);

        // If the number of matches changed, the moved match may sit at another index, so it is
        // looked up again by id; -1 means it is gone, and an IllegalStateException is thrown.
        if (cluster.getMatchCount() == matchCount)
            newIndex = ((IndexSequenceLocator)locator).getIndex();
        else
        {
            newIndex = cluster.getMatchNumber(id);
            if (newIndex == -1)
                throw new IllegalStateException("The adjusted local alignment is no longer in the cluster!");
        }
        // From here on, match, locator and child all refer to the match at its current index.
        match = cluster.getMatch(newIndex);
        locator = IndexSequenceLocator.valueOf(newIndex);
        child = match.getChildLocalAlignment(childIndex);

        MultiIndexer newMultiIndexer = new SequenceClusterIndexer(cluster, true);


        int newAlignmentLength = newMultiIndexer.getLength();
        int newChildEnd = child.getMatchEndPosition();

        final BasicIndexer newMatchIndexProvider =
                new DefaultBasicIndexer(newMultiIndexer, locator, childIndex);

        final GlobalAlignment newGlobalAlignment = cluster.getGlobalAlignment();
        final int newAlignmentStart = newGlobalAlignment.getAlignmentPositionMain(
                false, child.getMainStartPosition(), child.getMatchStartOffset() == 0);
        int newAlignmentEnd = RegionTools.convertLastPosition(newChildEnd, newMatchIndexProvider);

        final int newSequenceStart = newMultiIndexer.getSequenceStart(locator, childIndex);
        final int newSequencePos = newMultiIndexer.getSequencePosition(locator, childIndex, newSequenceStart);

        final int newSequenceEnd = newMultiIndexer.getSequenceEnd(locator, childIndex);

        LOGGER.trace("oldSequencePos: '{}', oldSequenceStart: '{}', oldSequenceEnd: '{}, oldAlignmentLength: '{}'",
                oldSequencePos, oldSequenceStart, oldSequenceEnd, oldAlignmentLength);
        LOGGER.trace("newSequencePos: '{}', newSequenceStart: '{}', newSequenceEnd: '{}, newAlignmentLength: '{}'",
                newSequencePos, newSequenceStart, newSequenceEnd, newAlignmentLength);

        // Circular clusters refresh over the whole alignment. De novo results rebuild the main
        // sequence and all conflict annotations; other circular clusters recompute the consensus.
        if (cluster.isCircular())
        {
            if (cluster.isDeNovoResult())
            {
                SequenceClusterConflictTools.updateExistingMainSequence(cluster, 0,
                        cluster.getGlobalAlignment().getLength(false));
                SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster);
            }
            else
                SequenceClusterConsensusTools.updateConsensus(cluster, 0,
                        cluster.getGlobalAlignment().getLength(false));
        }
        else if (cluster.getConsensus() == null)
        {
            // With no consensus and the child's first position, start, end and the alignment
            // length all unchanged, only the surroundings of the start columns and of the end
            // columns need rebuilding. These are done as two separate main-sequence updates.
            if (oldSequencePos == newSequencePos && oldSequenceStart == newSequenceStart && oldSequenceEnd == newSequenceEnd && newAlignmentLength == oldAlignmentLength)
            {
                SequenceClusterConflictTools.updateExistingMainSequence(cluster,
                        Math.min(oldAlignmentStart, newAlignmentStart),
                        Math.max(oldAlignmentStart, newAlignmentStart));
                newMultiIndexer = new SequenceClusterIndexer(cluster, true);

                boolean updateConflictAnnotationsGlobally = false;
                // Rebuilding the main sequence can add or drop columns. A nonzero difference
                // shifts the end columns recorded earlier by that amount and switches conflict
                // annotations to a full update; for example, length 500 growing to 502 moves an
                // end of 300 to 302.
                int lengthDiff = newMultiIndexer.getLength() - oldAlignmentLength;
                LOGGER.trace("First lengthDiff: '{}'", lengthDiff);

                if (lengthDiff == 0) SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster,
                        Math.min(oldAlignmentStart, newAlignmentStart),
                        Math.max(oldAlignmentStart, newAlignmentStart));
                else
                {
                    updateConflictAnnotationsGlobally = true;
                    oldAlignmentEnd = oldAlignmentEnd + lengthDiff;
                    newAlignmentEnd = newAlignmentEnd + lengthDiff;
                    LOGGER.trace("oldAlignmentEnd = '{}' and newAlignmentEnd = '{}'",
                            oldAlignmentEnd, newAlignmentEnd);
                }

                // The second update covers the end columns, and its lower bound backs off the old
                // end by the old end offset but never below 0.
                int lengthBefore = newMultiIndexer.getLength();
                SequenceClusterConflictTools.updateExistingMainSequence(cluster,
                        Math.min(Math.max(0, oldAlignmentEnd-oldMatchEndOffset), newAlignmentEnd),
                        Math.max(oldAlignmentEnd, newAlignmentEnd));

                newMultiIndexer = new SequenceClusterIndexer(cluster, true);
                lengthDiff = newMultiIndexer.getLength() - lengthBefore;
                LOGGER.trace("Second lengthDiff: '{}', updateConflictAnnotationsGlobally: '{}'",
                    lengthDiff, updateConflictAnnotationsGlobally);
                // Conflict annotations are updated locally only when neither main-sequence update
                // changed the length; otherwise they are updated over the whole alignment.
                if (lengthDiff == 0 && !updateConflictAnnotationsGlobally)
                  SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster,
                        Math.max(0, Math.min((oldAlignmentEnd-match.getMatchEndOffset()),newAlignmentEnd)),
                        Math.max(oldAlignmentEnd, newAlignmentEnd));
                else SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster, 0, newMultiIndexer.getLength());
            }
            else
            {
                // When the layout changed, one update spans from the smaller start to the larger
                // end, capped at the new alignment length, and conflict annotations go global if
                // the length changed.
                SequenceClusterConflictTools.updateExistingMainSequence(cluster,
                        Math.min(oldAlignmentStart,newSequenceStart),
                        Math.min(newAlignmentLength, Math.max(oldSequenceEnd, newSequenceEnd)));
                newMultiIndexer = new SequenceClusterIndexer(cluster, true);
                int lengthDiff = newMultiIndexer.getLength() - oldAlignmentLength;
                if (lengthDiff == 0) SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster,
                        Math.min(oldSequenceStart, newSequenceStart),
                        Math.min(newAlignmentLength, Math.max(oldSequenceEnd, newSequenceEnd)));
                else SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster, 0, newMultiIndexer.getLength());
            }
        }
        else
        {
                // With a consensus, it is recomputed around the start columns and the end columns
                // separately when only the ends moved and the offsets are unchanged; otherwise it
                // is recomputed over one wider range capped at the new length.
                if (oldSequenceStart == newSequenceStart && oldSequenceEnd == newSequenceEnd && newAlignmentLength == oldAlignmentLength && child.getMatchStartOffset() == oldMatchStartOffset && child.getMatchEndOffset() == oldMatchEndOffset)
                {
                    SequenceClusterConsensusTools.updateConsensus(cluster,
                        Math.min(oldAlignmentStart, newAlignmentStart),
                        Math.max(oldAlignmentStart, newAlignmentStart));
                    SequenceClusterConsensusTools.updateConsensus(cluster,
                        Math.min(oldAlignmentEnd, newAlignmentEnd),
                        Math.max(oldAlignmentEnd, newAlignmentEnd));
                }
                else SequenceClusterConsensusTools.updateConsensus(cluster,
                            Math.min(oldAlignmentStart,newSequenceStart),
                            Math.min(newAlignmentLength, Math.max(oldSequenceEnd, newSequenceEnd)));
        }

        SequenceClusterTools.removeAllGapColumns(cluster);
    }

    /**
     * Removes the match at locator, which is cast to IndexSequenceLocator, with no check
     * beforehand, and then refreshes the columns the match covered.
     */
    @Override public void removeMatchUndoable(final AssemblySequenceCluster cluster, SequenceLocator locator)
    {
        int matchIndex = ((IndexSequenceLocator)locator).getIndex();
        GlobalAlignment globalAlignment = cluster.getGlobalAlignment();
        int oldAlignLength = globalAlignment.getLength(false);

        // The match's column range is taken before removal, because removing it can delete
        // columns.
        int alignStart = globalAlignment.getMatchStart(false, matchIndex);
        ScatteredLocalAlignment match = cluster.getMatch(matchIndex);

        int endPosition = match.getMainEndPosition();
        int alignEnd;

        // With a nonzero end offset, the end column moves one past the main end position, clamped
        // to the alignment length.
        if (match.getMatchEndOffset() == 0)
        {
            alignEnd = globalAlignment.getAlignmentPositionMain(true, endPosition, true);
        }
        else
        {
            alignEnd = Math.min(globalAlignment.getAlignmentPositionMain(true, endPosition, true) + 1, globalAlignment.getLength(false));
        }

        cluster.removeMatch(matchIndex);

        int newAlignLength = cluster.getGlobalAlignment().getLength(false);

        // Without a consensus the main sequence and conflicts are rebuilt over the whole
        // alignment, and a circular cluster recomputes its whole consensus.
        if (cluster.getConsensus() == null)
        {
            SequenceClusterConflictTools.updateExistingMainSequence(cluster, 0, newAlignLength);
            SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster,
                    0, cluster.getGlobalAlignment().getLength(false));
        }
        else if (cluster.isCircular())
        {
            SequenceClusterConsensusTools.updateConsensus(cluster,
                    0, cluster.getGlobalAlignment().getLength(false));
        }
        else
        {
            // The end column is shifted by the change in alignment length. For example, if the old
            // length is 500, the new length is 490 and alignEnd is 300, the update runs up to 290.
            SequenceClusterConsensusTools.updateConsensus(cluster,
                    alignStart, alignEnd + (newAlignLength - oldAlignLength));
        }



        SequenceClusterTools.removeAllGapColumns(cluster);
    }

    /**
     * Adds matches, keeps the match list sorted by alignment start, and refreshes the union of the
     * new matches' columns.
     */
    @Override public void addMatchesUndoable(final AssemblySequenceCluster cluster,
                                             List<ScatteredLocalAlignment> matches,
                                             boolean cloneMatches)
    {
        int matchesBefore = cluster.getMatchCount();

        // When cloning is asked for, a new list is built from clusterFactory.createLocalAlignment
        // applied to each given match, and that list is added instead.
        if (cloneMatches)
        {
            matches = IteratorTools.getList(
                    IteratorTools.getMappedIterator(
                            matches.iterator(), new Mapper<ScatteredLocalAlignment, ScatteredLocalAlignment>()
                    {
                        @Override public ScatteredLocalAlignment getMappingOf(ScatteredLocalAlignment source)
                        {
                            return clusterFactory.createLocalAlignment(source);
                        }
                    }));
        }

        // Added matches take the indices from matchesBefore upward until the sort. The permutation
        // maps each of those old indices to its new one, which the loop below uses.
        cluster.addMatches(matches);

        Permutation permutation = PermutationTools.getSortingPermutation(
                cluster.getMatches(), SequenceClusterTools.ALIGNMENT_START_COMPARATOR);
        cluster.rearrangeMatches(permutation);

        // Starting from the extreme int values lets the first new match set both bounds of the
        // union.
        int alignStart = Integer.MAX_VALUE, alignEnd = Integer.MIN_VALUE;
        GlobalAlignment globalAlignment = cluster.getGlobalAlignment();
        int alignmentLengthAfter = globalAlignment.getLength(false);
        for (int i = matchesBefore, n = cluster.getMatchCount(); i < n; i++)
        {
            int newMatchIndex = permutation.getNewId(i);
            alignStart = Math.min(alignStart, globalAlignment.getMatchStart(false, newMatchIndex));
            alignEnd = Math.max(alignEnd, globalAlignment.getMatchEnd(false, newMatchIndex));
        }

        if (cluster.getConsensus() == null)
        {
            // In a circular cluster, new matches reaching past the alignment end force a full
            // rebuild.
            if (cluster.isCircular() && alignmentLengthAfter < alignEnd)
            {
                SequenceClusterConflictTools.updateExistingMainSequence(cluster, 0, alignmentLengthAfter);
                SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster);
            }
            else
            {
                // Rebuilding the main sequence can change the alignment length, so the end of the
                // annotation range is moved by that difference.
                SequenceClusterConflictTools.updateExistingMainSequence(cluster, alignStart, alignEnd);
                int alignmentLengthDiff =
                        cluster.getGlobalAlignment().getLength(false) - alignmentLengthAfter;
                SequenceClusterConflictTools.updateExistingConflictAnnotations(
                        cluster, alignStart, alignEnd + alignmentLengthDiff);
            }
        }
        else if (cluster.isCircular())
        {
            SequenceClusterConsensusTools.updateConsensus(
                    cluster, 0, alignmentLengthAfter);
        }
        else
        {
            SequenceClusterConsensusTools.updateConsensus(cluster, alignStart, alignEnd);
        }

        SequenceClusterTools.removeAllGapColumns(cluster);
    }

    /**
     * Copies the selected part of the main sequence or consensus into every match overlapping it,
     * inside one undo block. It returns silently when there is no active sequence, the active
     * sequence is a match, nothing is selected, or no match overlaps.
     */
    @Override public void transferSelectionToAllReads(final AssemblySequenceCluster cluster,
                          final ModificationCallback modificationCallback)
    {
        final Sequence sequence = cluster.getActiveSequence();
        if (sequence == null) return;
        final MultiIndexer multiIndexer = new SequenceClusterIndexer(cluster, false);
        final SequenceLocator sourceSeqLocator = multiIndexer.getSequenceLocator(sequence);
        if (!sourceSeqLocator.isSpecial()) return;

        final Region region = sequence.getSelection().getRegion();
        if (region == null) return;

        final int sourceSeqStart = region.getFirstPos().getMin();
        final int sourceSeqEnd = region.getLastPos().getMax();

        final BasicIndexer sourceSeqIndexer = new DefaultBasicIndexer(multiIndexer, sourceSeqLocator, 0);
        final int alignmentStart, alignmentEnd;

        if (sourceSeqStart == sourceSeqEnd)
        {
            alignmentStart = RegionTools.convertLastPosition(sourceSeqStart, sourceSeqIndexer);
            alignmentEnd = RegionTools.convertFirstPosition(sourceSeqEnd, sourceSeqIndexer);

        }
        else
        {
            Interval alignmentInterval = RegionTools.convertToAlignmentCoordinates(
                    new SimpleInterval(sourceSeqStart, sourceSeqEnd), sourceSeqIndexer);
            alignmentStart = alignmentInterval.getFirstPos().getMin();
            alignmentEnd = alignmentInterval.getLastPos().getMax();
        }

        final GlobalAlignment globalAlignment = cluster.getGlobalAlignment();
        // range1 is an inclusive range of match indices intersecting the selected columns, and n2
        // < n1 means there are none.
        DoubleInt range1 = globalAlignment.getIntersectingMatches(false, alignmentStart, alignmentEnd),
                range2 = null;

        if (range1.n2 < range1.n1)
            range1 = null;

        // In a circular cluster, a selection starting before the wrap length can also hit wrapped
        // matches whose tail shows at the start. Wrapped matches lying above range1 form range2,
        // which begins just after range1.
        if (cluster.isCircular() &&
                alignmentStart < globalAlignment.getWrapLength(false))
        {
            DoubleInt wrapped = globalAlignment.getWrappedMatches(false);

            if (range1 == null)
                range1 = wrapped;
            else if (range1.n2 < wrapped.n2)
                range2 = new DoubleInt(Math.max(range1.n2 + 1, wrapped.n1), wrapped.n2);
        }

        if (range1 == null) return;

        // The source symbols are read once, before any edit, and the same array is applied to
        // every match.
        final byte[] alignmentSymbols = IndexerTools.getAlignedSymbols(
                alignmentStart, alignmentEnd, sequence.getSymbolIterator(), sourceSeqIndexer);

        cluster.startUndoAndEventBlock("transfer selection to all reads");
        // The effect range starts at the selection and grows to cover every edited match. Mutable
        // holders are used because the anonymous modifiers can only capture final variables, and
        // the same reason applies to the SingleReference holders that let them see refreshed
        // objects.
        final SingleInt effectStart = new SingleInt(alignmentStart), effectEnd = new SingleInt(alignmentEnd);
        final int oldMatchCount = cluster.getMatchCount(), alignLength = globalAlignment.getLength(true);

        try
        {
            cluster.startNoChildHistoriesBlock();
            try
            {
                final SingleReference<GlobalAlignment> globalAlignmentRef = new SingleReference<GlobalAlignment>(globalAlignment);
                final SingleReference<MultiIndexer> multiIndexerRef = new SingleReference<MultiIndexer>(multiIndexer);

                // Edits only wrapped matches, shifting the selection by the full alignment length
                // so it lands on the wrapped columns.
                final SequenceCluster.MatchModifier wrappedMatchModifier = new SequenceCluster.MatchModifier()
                {
                    @Override public void modifyMatch(SequenceCluster.MatchAccess matchAccess)
                    {
                        if (globalAlignmentRef.r.isMatchWrapped(false, matchAccess.getIndex()))
                            SequenceClusterTools.replaceMatchSymbols(
                                    cluster, matchAccess, -1, alignmentStart + alignLength, alignmentEnd + alignLength,
                                    alignmentSymbols, multiIndexerRef.r, modificationCallback);
                    }
                };

                // Records the match's columns before editing it at the selected columns, so the
                // later refresh covers the match's whole old extent.
                final SequenceCluster.MatchModifier straightMatchModifier = new SequenceCluster.MatchModifier()
                {
                    @Override public void modifyMatch(SequenceCluster.MatchAccess matchAccess)
                    {
                        effectStart.n = Math.min(effectStart.n,
                                globalAlignmentRef.r.getMatchStart(false, matchAccess.getIndex()));
                        effectEnd.n = Math.max(effectEnd.n,
                                globalAlignmentRef.r.getMatchEnd(false, matchAccess.getIndex()));
                        SequenceClusterTools.replaceMatchSymbols(
                                cluster, matchAccess, -1, alignmentStart, alignmentEnd,
                                alignmentSymbols, multiIndexerRef.r, modificationCallback);
                    }
                };

                // range2 lies above range1, so matches it removes cannot shift the indices in
                // range1. After each pass the global alignment and indexer are reloaded, and the
                // range end is clamped because matches may have been removed.
                if (range2 != null)
                {
                    if (cluster.isCircular())
                    {
                        cluster.modifyMatches(wrappedMatchModifier, range2.n1, range2.n2 + 1, null);
                        globalAlignmentRef.r = cluster.getGlobalAlignment();
                        multiIndexerRef.r = new SequenceClusterIndexer(cluster, globalAlignmentRef.r, false);
                        range2.n2 = Math.min(range2.n2, cluster.getMatchCount()-1);
                    }

                    if (range2.n1 <= range2.n2)
                    {
                        cluster.modifyMatches(
                                straightMatchModifier, range2.n1, range2.n2 + 1, null);
                        globalAlignmentRef.r = cluster.getGlobalAlignment();
                        multiIndexerRef.r = new SequenceClusterIndexer(cluster, globalAlignmentRef.r, false);
                    }
                }

                if (cluster.isCircular())
                {
                    cluster.modifyMatches(wrappedMatchModifier, range1.n1, range1.n2 + 1, null);
                    globalAlignmentRef.r = cluster.getGlobalAlignment();
                    multiIndexerRef.r = new SequenceClusterIndexer(cluster, globalAlignmentRef.r, false);
                    range1.n2 = Math.min(range1.n2, cluster.getMatchCount()-1);
                }

                if (range1.n1 <= range1.n2)
                {
                    cluster.modifyMatches(
                            straightMatchModifier, range1.n1, range1.n2 + 1, null);
                }
            }
            catch (InterruptedException e) { throw new AssertionError(e); }

            cluster.endNoChildHistoriesBlock();

            // Matches removed by any pass are subtracted so the loop only reads the surviving
            // matches of range1 in the new alignment.
            int deleted = oldMatchCount - cluster.getMatchCount();
            GlobalAlignment globalAlignment2 = cluster.getGlobalAlignment();
            for (int i = range1.n1; i <= range1.n2 - deleted; i++)
            {
                effectStart.n = Math.min(effectStart.n, globalAlignment2.getMatchStart(false, i));
                effectEnd.n = Math.max(effectEnd.n, globalAlignment2.getMatchEnd(false, i));
            }

            if (cluster.getConsensus() == null)
            {
                if (cluster.isCircular())
                {
                    SequenceClusterConflictTools.updateExistingMainSequence(cluster, 0,
                            cluster.getGlobalAlignment().getLength(true));
                    SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster);
                }
                else
                {
                    // The effect end is clamped to the current length and the updates are skipped
                    // when the range is empty. It is clamped again after the main sequence
                    // rebuild, which can shorten the alignment.
                    effectEnd.n = Math.min(effectEnd.n, globalAlignment2.getLength(false));
                    if (effectStart.n < effectEnd.n)
                    {
                        SequenceClusterConflictTools.updateExistingMainSequence(
                                cluster, effectStart.n, effectEnd.n);
                        GlobalAlignment globalAlignment3 = cluster.getGlobalAlignment();
                        effectEnd.n = Math.min(effectEnd.n, globalAlignment3.getLength(false));
                        if (effectStart.n < effectEnd.n)
                        {
                            SequenceClusterConflictTools.updateExistingConflictAnnotations(
                                    cluster, effectStart.n, effectEnd.n);
                        }
                    }
                }
            }
            else
            {
                if (cluster.isCircular())
                {
                    SequenceClusterConsensusTools.updateConsensus(
                            cluster, 0, cluster.getGlobalAlignment().getLength(true));
                }
                else if (globalAlignment2.getLength(false) == globalAlignment.getLength(false))
                    SequenceClusterConsensusTools.updateConsensus(cluster, effectStart.n, effectEnd.n);
                else
                {
                    SequenceClusterConsensusTools.updateConsensus(
                            cluster, effectStart.n, globalAlignment2.getLength(false));
                }
            }

            SequenceClusterTools.removeAllGapColumns(cluster);
        }
        finally
        {
            // Closing the undo block in finally keeps it balanced even when an edit throws.
            cluster.endUndoAndEventBlock();
        }
    }


    /**
     * Checks whether the active match's selection can be copied onto the main sequence (without a
     * consensus) or onto the consensus. It needs a match that is not special, a selection, a
     * single child, and a range that does not straddle the alignment end.
     */
    public boolean canTransferSelectionFromRead(AssemblySequenceCluster cluster,
                                                StringBuilder sb)
    {
        Sequence source = cluster.getActiveSequence();
        if (source == null)
        {
            if (sb != null) sb.append("No selection");
            return false;
        }
        MultiIndexer multiIndexer = new SequenceClusterIndexer(cluster, false);

        SequenceLocator sourceLocator = multiIndexer.getSequenceLocator(source);
        if (sourceLocator.isSpecial())
        {
            if (sb != null) sb.append("Selection not on match sequence");
            return false;
        }

        Region region = source.getSelection().getRegion();
        if (region == null)
        {
            if (sb != null) sb.append("No selection");
            return false;
        }

        int sourceStart = region.getFirstPos().getMin();
        int sourceEnd = region.getLastPos().getMax();
        // The child holding the first selected position must also hold the last one, at sourceEnd
        // - 1.
        int childIndex = multiIndexer.getSequenceChildIndex(sourceLocator, sourceStart);
        if (sourceStart < sourceEnd && multiIndexer.getSequenceChildIndex(sourceLocator, sourceEnd - 1) != childIndex)
        {
            if (sb != null) sb.append("Only possible to transfer selection from one child alignment at a time");
            return false;
        }

        BasicIndexer sourceIndexer = new DefaultBasicIndexer(multiIndexer, sourceLocator, childIndex);

        int alignmentStart, alignmentEnd;

        // An empty selection is converted to a column span clamped to the child's own start and
        // end columns.
        if (sourceStart == sourceEnd)
        {
            alignmentStart =
                    Math.max(RegionTools.convertLastPosition(sourceStart, sourceIndexer),
                            sourceIndexer.getSequenceStart());
            alignmentEnd =
                    Math.min(RegionTools.convertFirstPosition(sourceEnd, sourceIndexer),
                            sourceIndexer.getSequenceEnd());
        }
        else
        {
            alignmentStart = RegionTools.convertFirstPosition(sourceStart, sourceIndexer);
            alignmentEnd = RegionTools.convertLastPosition(sourceEnd, sourceIndexer);
        }

        int alignmentLength = multiIndexer.getLength();
        // A range starting before the alignment length but ending past it straddles the wrap
        // point. For example, with length 1000, columns 995..1005 are refused while 1002..1008 are
        // allowed.
        if (alignmentStart < alignmentLength && alignmentLength < alignmentEnd)
        {
            if (sb != null) sb.append("Not possible to transfer wrapped selections");
            return false;
        }

        return true;
    }


    /**
     * Copies the active match's selection onto the main sequence or consensus, throwing
     * IllegalStateException with the check's reason when the check fails.
     */
    public void transferSelectionFromRead(AssemblySequenceCluster cluster,
                                          ModificationCallback modificationCallback)
    {
        StringBuilder sb = new StringBuilder();

        if (!canTransferSelectionFromRead(cluster, sb))
            throw new IllegalStateException("Cannot transfer selection from read: " + sb.toString());

        MultiIndexer multiIndexer = new SequenceClusterIndexer(cluster, false);

        Sequence source = cluster.getActiveSequence();
        SequenceLocator sourceLocator = multiIndexer.getSequenceLocator(source);
        Region region = source.getSelection().getRegion();
        int regionStart = region.getFirstPos().getMin(), regionEnd = region.getLastPos().getMax();
        int childIndex = multiIndexer.getSequenceChildIndex(
                sourceLocator, regionStart);

        BasicIndexer sourceIndexer = new DefaultBasicIndexer(multiIndexer, sourceLocator, childIndex);
        BasicLocalAlignment sourceLocalAlignment = cluster.getMatch(((IndexSequenceLocator)sourceLocator).getIndex()).
                getChildLocalAlignment(childIndex);

        /* Clamp the selection to the match range of the child alignment. */
        int sourceStart = Math.max(
                regionStart, sourceLocalAlignment.getMatchStartPosition());
        int sourceEnd = Math.min(
                regionEnd, sourceLocalAlignment.getMatchEndPosition());

        int alignmentStart, alignmentEnd;

        if (sourceStart == sourceEnd)
        {
            alignmentStart =
                    Math.max(RegionTools.convertLastPosition(sourceStart, sourceIndexer),
                            sourceIndexer.getSequenceStart());
            alignmentEnd =
                    Math.min(RegionTools.convertFirstPosition(sourceEnd, sourceIndexer),
                            sourceIndexer.getSequenceEnd());
        }
        else
        {
            alignmentStart = RegionTools.convertFirstPosition(sourceStart, sourceIndexer);
            alignmentEnd = RegionTools.convertLastPosition(sourceEnd, sourceIndexer);
        }

        int alignmentLength = multiIndexer.getLength();
        boolean wrapped;
        // A range lying wholly past the length sits on the wrapped tail. The target uses columns
        // shifted back by the length, while the source symbols are still read at the unshifted
        // columns.
        if (alignmentLength <= alignmentStart)
        {
            wrapped = true;
            alignmentStart -= alignmentLength;
            alignmentEnd -= alignmentLength;
        }
        else
        {
            wrapped = false;
        }

        Sequence target;
        ClusterSpecialLocator locator;
        if (cluster.getConsensus() == null)
        {
            target = cluster.getMainSequence();
            locator = ClusterSpecialLocator.MAIN;
        }
        else
        {
            target = cluster.getConsensus().getSequence();
            locator = ClusterSpecialLocator.CONSENSUS;
        }

        // The range is clamped to the target's own columns, and when nothing overlaps, the method
        // returns without opening an undo block.
        alignmentStart = Math.max(alignmentStart, multiIndexer.getSequenceStart(locator));
        alignmentEnd = Math.min(alignmentEnd, multiIndexer.getSequenceEnd(locator));
        if (alignmentEnd <= alignmentStart) return;

        BasicIndexer targetIndexer = new DefaultBasicIndexer(multiIndexer, locator, 0);

        byte[] sourceAlignmentSymbols, targetAlignmentSymbols;
        if (wrapped)
            sourceAlignmentSymbols = IndexerTools.getAlignedSymbols(alignmentStart + alignmentLength, alignmentEnd + alignmentLength,
                    source.getSymbolIterator(), sourceIndexer);
        else
            sourceAlignmentSymbols = IndexerTools.getAlignedSymbols(alignmentStart, alignmentEnd,
                    source.getSymbolIterator(), sourceIndexer);
        targetAlignmentSymbols = IndexerTools.getAlignedSymbols(alignmentStart, alignmentEnd,
                target.getSymbolIterator(), targetIndexer);

        // Identical symbols mean the transfer would change nothing, so no undo entry is made.
        if (Arrays.equals(sourceAlignmentSymbols, targetAlignmentSymbols))
            return;

        // The replacement and the gap-column cleanup share one undo block.
        cluster.startUndoAndEventBlock("transfer selection from read");
        SequenceClusterTools.replaceSymbols(
                cluster, locator, alignmentStart, alignmentEnd, sourceAlignmentSymbols,
                multiIndexer, modificationCallback);
        SequenceClusterTools.removeAllGapColumns(cluster);
        cluster.endUndoAndEventBlock();
    }

}
