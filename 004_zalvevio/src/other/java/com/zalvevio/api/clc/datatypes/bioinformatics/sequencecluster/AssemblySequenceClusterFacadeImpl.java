/*
 * Implements the editing operations on an assembly cluster: replacing symbols, deleting a
 * selection, moving the ends of a child local alignment, removing and adding matches, and copying
 * a selection between the main or consensus row and the reads. Most edits come as a pair: a
 * can-method appends a reason to an optional StringBuilder, and the matching method runs that
 * check again and throws when it fails. Each edit is handed to SequenceClusterTools or to the
 * cluster itself. The main sequence and conflict annotations (when there is no consensus), or the
 * consensus, are then refreshed over the alignment columns the edit touched. Alignment coordinates
 * shift after each edit, so indexers and match indices are rebuilt instead of reused.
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
 * Implementation of the {@code AssemblySequenceClusterFacade} interface.
 *
 */
public final class AssemblySequenceClusterFacadeImpl implements AssemblySequenceClusterFacade {
	/**
	 * Used only for trace output in moveLocalAlignmentEndsUndoable.
	 */
	private static final Logger LOGGER = ClcLogger.Datatype;
	
	/**
	 * Set once in the constructor and used only by addMatchesUndoable, to copy matches when the
	 * caller asks for copies.
	 */
	private final SequenceClusterFactory clusterFactory;

	
	/**
	 * Reads the factory from the FactoryManager singleton once, so this instance keeps using the
	 * factory that was current when it was built.
	 */
	public AssemblySequenceClusterFacadeImpl() {
		clusterFactory = FactoryManager.getInstance().getSequenceClusterFactory();
	}

	/**
	 * Decides whether alignment columns begin..end of the row named by locator can be replaced
	 * with symbols, appending a reason when reason is non-null. Checks run in order: the reference
	 * is read-only when a consensus exists, a match edit must hit exactly one child, no edit may
	 * empty the main, consensus or last match, a circular insertion must not make a match cover
	 * more than the main length, and a sole single-child match must keep an aligned residue.
	 */
	@Override
	public boolean canReplaceSymbols(AssemblySequenceCluster cluster, SequenceLocator locator, int begin, int end, byte[] symbols, MultiIndexer indexer, StringBuilder reason) {
		GlobalAlignment globalAlignment = cluster.getGlobalAlignment();
		// Passed to every findIntersectingChild call so that child lookup uses the same coordinate
		// frame as the indexer.
		boolean includeUnalignedEnds = indexer.isIncludingUnalignedEnds();

		Sequence sequence = indexer.getSequence(locator);
		boolean isMainSequence = sequence == cluster.getMainSequence();
		boolean isConsensus = cluster.getConsensus() != null && sequence == cluster.getConsensus().getSequence();
		
		// When a consensus exists, the main sequence acts as a reference and cannot be edited at
		// all.
		if (cluster.getConsensus() != null && isMainSequence) {
			if (reason != null) {
				reason.append("Cannot edit reference sequence");
			}
			return false;
		}
		
		int numChildren = indexer.getSequenceChildCount(locator);
		int matchNum;
		int childNum;
		// matchNum -1 marks the main row and -2 the consensus row, and both are treated as child
		// 0. A negative matchNum skips the match-only checks further down.
		if (isMainSequence) {
			matchNum = -1;
			childNum = 0;
		} else if (isConsensus) {
			matchNum = -2;
			childNum = 0;
		} else {
			matchNum = ((IndexSequenceLocator)locator).index;
			// Searching from child 0 finds the first child overlapping begin..end; a negative
			// result means the range touches no child.
			childNum = globalAlignment.findIntersectingChild(includeUnalignedEnds, matchNum, begin, end, 0);
			if (childNum < 0) {
				if (reason != null) {
					reason.append("Nothing to edit");
				}
				return false;
			}
			// A second search starting just after the first hit finds any further overlapping
			// child, which means the edit would span two children.
			if (0 <= globalAlignment.findIntersectingChild(includeUnalignedEnds, matchNum, begin, end, childNum + 1)) {
				if (reason != null) {
					reason.append("Cannot edit more than one child alignment at once");
				}
				return false;
			}
		}
		
		// Maps alignment columns to residue positions within this one child, so that begin and end
		// can be turned into residue counts.
		BasicIndexer childIndexer = new DefaultBasicIndexer(indexer, locator, childNum);
		
		int childBegin = RegionTools.convertFromAlignmentCoordinates(begin, childIndexer);
		int childEnd = RegionTools.convertFromAlignmentCoordinates(end, childIndexer);
		// Counts new residues minus replaced residues, where -1 bytes in symbols are gaps and are
		// not counted. Example: symbols {A, -1, C} replacing child positions 10..14 gives 3 - 1 -
		// 4 = -2.
		int lengthChange = symbols.length - ArrayTools.countOccurrences(symbols, (byte) -1) - (childEnd - childBegin);
		// A change equal to minus the whole sequence length would remove every residue of the row.
		if (lengthChange == -sequence.getLength()) {
			if (isMainSequence || isConsensus || cluster.getMatchCount() == 1) {
				if (reason != null) {
					reason.append("Cannot delete all residues of ").append(isMainSequence || isConsensus
						? "consensus sequence" : "last match");
				}
				return false;
			}
		}
		// Only an insertion into a match of a circular cluster can widen the match's span on the
		// main sequence, so only that case is checked for wrapping.
		if (0 <= matchNum && cluster.isCircular() && 0 < lengthChange) {
			ScatteredLocalAlignment match = cluster.getMatch(matchNum);
			// n1..n2 is the span the match covers on the main sequence, unaligned ends included.
			DoubleInt coverage = BasicLocalAlignmentTools.getMainCoverageWithUnalignedEnds(match);
				
			BasicLocalAlignment child = match.getChildLocalAlignment(childNum);
			// An edit at or before the child's start pushes the covered start left by the inserted
			// count, and one at or after its end pushes the covered end right. Edits inside the
			// child leave coverage unchanged here.
			if (childBegin <= child.getMatchStartPosition()) {
				coverage.n1 = Math.min(coverage.n1,
						BasicLocalAlignmentTools.getMainStartWithPrefix(match, childNum) - lengthChange);
			} else if (child.getMatchEndPosition() <= childBegin) {
				coverage.n2 = Math.max(coverage.n2,
						BasicLocalAlignmentTools.getMainEndWithSuffix(match, childNum) + lengthChange);
			}
			// Example: main length 100, coverage 5..100, prefix start 5. Inserting 3 gives n1 = 2
			// and a span of 98, which is allowed; inserting 10 gives n1 = -5 and a span of 105,
			// which is rejected.
			if (cluster.getMainSequenceLength() < coverage.n2 - coverage.n1) {
				if (reason != null) {
					reason.append("Edit would cause multi-wrapping");
				}
				return false;
			}
		}
		// Applies only when this row is the only match and has a single child: the edit must leave
		// at least one column where the match is aligned.
		if (0 <= matchNum && numChildren == 1 && cluster.getMatchCount() == 1) {
			int alignmentBegin = globalAlignment.getMatchStart(false, matchNum, childNum);
			int alignmentEnd = globalAlignment.getMatchEnd(false, matchNum, childNum);
			// Indexed from alignmentBegin; a negative entry is a column where the match has no
			// residue.
			int[] matchPositions = globalAlignment.getMatchPositions(false, matchNum, childNum);
			// Make sure at least one aligned position of the match remains after the edit
			boolean safe = false;
			// The loop stops at the first column that proves an aligned residue survives. Columns
			// outside begin..end keep their residue. A column inside the replaced range counts
			// only if its new symbol is not a gap and the main row has a residue there.
			for (int pos = alignmentBegin; pos < alignmentEnd && !safe; pos++) {
				if (pos < begin && 0 <= matchPositions[pos - alignmentBegin]
					|| end <= pos && 0 <= matchPositions[pos - alignmentBegin]) {
					safe = true;
				} else if (begin <= pos && pos < begin + symbols.length && 0 <= symbols[pos - begin]) {
					safe = 0 <= globalAlignment.getMainPosition(false, pos);
				}
			}
			if (!safe) {
				if (reason != null) {
					reason.append("Cannot delete all aligned resides of last match");
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs canReplaceSymbols again and throws IllegalArgumentException carrying its reason, then
	 * performs the replacement.
	 */
	@Override
	public void replaceSymbolsUndoable(AssemblySequenceCluster cluster, SequenceLocator locator, int begin, int end, byte[] symbols, MultiIndexer indexer, ModificationCallback callback) {
		StringBuilder msg = new StringBuilder();
		if (!canReplaceSymbols(cluster, locator, begin, end, symbols, indexer, msg)) {
			throw new IllegalArgumentException(msg.toString());
		}
		if (locator instanceof IndexSequenceLocator) {
			int matchNum = ((IndexSequenceLocator)locator).index;
			// The check has passed, so exactly one child intersects the range and this search
			// returns that child's index.
			int childNum = cluster.getGlobalAlignment().findIntersectingChild(indexer.isIncludingUnalignedEnds(),
				matchNum, begin, end, 0);
			SequenceClusterTools.replaceSymbols(cluster, locator, childNum, begin, end, symbols, indexer, callback);
        } else {
        	// Main and consensus rows have no child index, so the overload without one is used.
        	SequenceClusterTools.replaceSymbols(cluster, locator, begin, end, symbols, indexer, callback);
        }
        // Every mutating method here ends with this call once its edit is done.
        SequenceClusterTools.removeAllGapColumns(cluster);
    }

	/**
	 * Checks whether the active sequence's selection can be deleted, appending a reason when msg
	 * is non-null. In order, it requires a selection, rejects the reference when a consensus
	 * exists, and rejects deleting every residue of the main, consensus or last match. For the
	 * sole match it also requires at least one aligned residue to survive.
	 */
	@Override
	public boolean canDeleteSelection(AssemblySequenceCluster cluster, StringBuilder msg) {
		Sequence activeSequence = cluster.getActiveSequence();
		if (activeSequence == null || activeSequence.getSelection().getRegion() == null) {
			if (msg != null) {
				msg.append("No selection");
			}
			return false;
		}
        boolean isMainSequence = activeSequence == cluster.getMainSequence();
        boolean isConsensus = cluster.getConsensus() != null && activeSequence == cluster.getConsensus().getSequence();
		if (cluster.getConsensus() != null && isMainSequence) {
			if (msg != null) {
				msg.append("Cannot edit reference sequence");
			}
			return false;
		}
		
		// The selection is ordered and its overlaps are merged before use, so its size counts each
		// selected position once.
		Region selection = RegionTools.getOrderedRegionWithoutOverlaps(activeSequence.getSelection().getRegion());
		if (activeSequence.getLength() == selection.getSize()) {
			if (isMainSequence || isConsensus) {
				if (msg != null) {
					msg.append("Cannot delete all residues of consensus sequence");
				}
				return false;
			} else if (cluster.getMatchCount() == 1) {
				if (msg != null) {
					msg.append("Cannot delete all residues of last match");
				}
				return false;
			}
		}
		// The aligned-residue check below matters only when the active row is the only match.
		if (isMainSequence || isConsensus || cluster.getMatchCount() != 1) {
			return true;
		}

		// Gets one flag per residue of the match sequence, set where that residue is aligned to a
		// main residue, meaning both iterator positions are non-negative.
		ScatteredLocalAlignment lastMatch = cluster.getMatch(cluster.getMatchNumber(activeSequence.getId()));
		boolean[] shouldDeleteMatch = new boolean[lastMatch.getBasicSequence().getLength()];
		int numberOfChildren = lastMatch.getChildLocalAlignmentCount();
		for (int i = 0; i < numberOfChildren; i++) {
			BasicLocalAlignment child = lastMatch.getChildLocalAlignment(i);
			IntegerIterator mainPos = child.getMainSequencePositionIterator();
			IntegerIterator matchPos = child.getMatchSequencePositionIterator();
			while (mainPos.hasNext()) {
				int m1 = mainPos.next();
				int m2 = matchPos.next();
				if (0 <= m1 && 0 <= m2) {
					shouldDeleteMatch[m2] = true;
				}
			}
		}
		// Clears the flags for every selected interval, using the selection coordinates directly
		// as match positions. The interval end is exclusive, as Arrays.fill requires.
		for (Interval interval : selection) {
			Arrays.fill(shouldDeleteMatch, interval.getFirstPos().getMin(), interval.getLastPos().getMax(), false);
		}
		// A flag still set means an aligned residue survives. Example: match length 6 with
		// residues 1..4 aligned and selection 0..3: flags 1 and 2 are cleared, flag 3 remains, so
		// deletion is allowed.
		if (0 <= ArrayTools.indexOf(shouldDeleteMatch, true)) {
			return true;
		}
		if (msg != null) {
			msg.append("Cannot delete all aligned residues of last match");
		}
		return false;
	}

    /**
     * Validates with canDeleteSelection, splits the selection into one region per child, and
     * deletes each interval by overwriting it with gaps. Work runs from the last child and the
     * last interval backwards.
     */
    @Override
    public void deleteSelectionUndoable(AssemblySequenceCluster cluster, ModificationCallback callback) {
        StringBuilder msg = new StringBuilder();
        if (!canDeleteSelection(cluster, msg)) {
            throw new IllegalArgumentException(msg.toString());
        }
        MultiIndexer indexer = new SequenceClusterIndexer(cluster, true);
        
        Sequence activeSequence = cluster.getActiveSequence();
		SequenceLocator locator = indexer.getSequenceLocator(activeSequence);
        Region selection = activeSequence.getSelection().getRegion();        		
        // canDeleteSelection already rejects a missing selection, so this return is a second check
        // on the same condition.
        if (null == selection) {
            return;
        }
        selection = RegionTools.getOrderedRegionWithoutOverlaps(selection);
        
        int numberOfChildren = indexer.getSequenceChildCount(locator);
        List<Region> affectedSelections = new ArrayList<Region>(numberOfChildren);
        if (numberOfChildren == 1) {
            affectedSelections.add(selection);
        } else {
            // Split the selection at the child alignment separators, one region per child alignment
            int[] separators = new int[numberOfChildren - 1];
            for (int i = 0; i < separators.length; i++) {
                separators[i] = indexer.getSequenceChildSeparator(locator, i + 1);
            }
            Region slicedSelection = RegionTools.getSlicedRegion(selection, separators);
            for (int childNo = 0; childNo < numberOfChildren; childNo++) {
                // A child the selection does not touch may yield null here, and such children are
                // skipped in the loop below.
                affectedSelections.add(slicedSelection.getIntersection(
                	indexer.getSequenceChildSeparator(locator, childNo),
                    indexer.getSequenceChildSeparator(locator, childNo + 1)));
            }
        }

        LOOP:
        for (int childNo = numberOfChildren - 1; 0 <= childNo; childNo--) {
            final Region intersection = affectedSelections.get(childNo);
            if (null == intersection) continue;
            for (int intervalNo = intersection.numIntervals() - 1; 0 <= intervalNo; intervalNo--) {
				// re-compute indexer (alignment may have changed after previous iteration)
				indexer = new SequenceClusterIndexer(cluster, true);
				locator = indexer.getSequenceLocator(activeSequence);
				// Rebuilt for every interval because the previous deletion may have moved this
				// child's columns.
				BasicIndexer childIndexer = new DefaultBasicIndexer(indexer, locator, childNo);
                // calculate position:
				Interval interval = intersection.getIntervalAt(intervalNo);
				int alignmentPosition1 = interval.getFirstPos().getMin();
				int alignmentPosition2 = interval.getLastPos().getMax();
                // An empty interval deletes nothing.
                if (alignmentPosition1 == alignmentPosition2) continue;
				// Alignment bounds are mapped onto this child's residues. When the result comes
				// back reversed, the two ends are swapped so the fill length below is never
				// negative.
				int childPosition1 = RegionTools.convertFirstPosition(alignmentPosition1, childIndexer);
				int childPosition2 = RegionTools.convertLastPosition(alignmentPosition2, childIndexer);
                if (childPosition2 < childPosition1) {
                    int swap = childPosition1;
                    childPosition1 = childPosition2;
                    childPosition2 = swap;
                }
                // A run of -1 bytes is all gaps, so replacing the range with it deletes those
                // residues.
                byte[] fillSymbols = new byte[childPosition2 - childPosition1];
                Arrays.fill(fillSymbols, (byte) -1);
                SequenceClusterTools.Deletion deletion = SequenceClusterTools.replaceSymbols(cluster, 
					locator, childNo, childPosition1, childPosition2,
					fillSymbols, indexer, callback);
                // Once the whole match is gone, no child is left to edit. Once only this child is
                // gone, its remaining intervals are moot, and the loop moves on to the previous
                // child, whose index is unaffected.
                if (deletion == SequenceClusterTools.Deletion.MATCH_DELETED) {
                    break LOOP;
				}
                if (deletion == SequenceClusterTools.Deletion.CHILD_DELETED) {
                    break;
				}
            }
        }
        SequenceClusterTools.removeAllGapColumns(cluster);
    }

	/**
	 * True when consensus position zeroConsensusPos is the first aligned column of the part;
	 * special parts never are. A TAIL part's range lies past the consensus end, so the position is
	 * shifted by the consensus length first. Example: length 100, aligned range starting at 102: a
	 * TAIL position 2 becomes 102 and matches.
	 */
	public boolean isAlignmentStartPoint(AssemblySequenceCluster cluster, ConsensusIndexer consensusIndexer, SequencePart part, int zeroConsensusPos) {
		if (part.isSpecial()) {
			return false;
		}
		DoubleInt range = getAlignedRange(consensusIndexer, part.locator(), part.childIndex());
		if (part.wrap() == Wrap.TAIL) {
			zeroConsensusPos += consensusIndexer.getLength();
		}
		return zeroConsensusPos == range.n1;
	}

	/**
	 * Same test as isAlignmentStartPoint, but against the end of the aligned range.
	 */
	public boolean isAlignmentEndPoint(AssemblySequenceCluster cluster, ConsensusIndexer consensusIndexer, SequencePart part, int zeroConsensusPos) {
		if (part.isSpecial()) {
			return false;
		}
		DoubleInt range = getAlignedRange(consensusIndexer, part.locator(), part.childIndex());
		if (part.wrap() == Wrap.TAIL) {
			zeroConsensusPos += consensusIndexer.getLength();
		}
		return zeroConsensusPos == range.n2;
	}
	
	/**
	 * Turns a range of consensus positions for a wrapped part into the unwrapped coordinates of
	 * its aligned range. NO parts are returned unchanged. HEAD parts only stretch n2 to the
	 * aligned end when the range reaches the consensus end. TAIL parts are shifted by the
	 * consensus length.
	 */
	public DoubleInt unwrapAlignmentEndPointRange(AssemblySequenceCluster cluster, ConsensusIndexer consensusIndexer, SequencePart part, int zeroConsensusPos1, int zeroConsensusPos2) {
		DoubleInt range = new DoubleInt(zeroConsensusPos1, zeroConsensusPos2);
		if (part.wrap() == Wrap.NO) {
			return range;
		}
		DoubleInt alignedRange = getAlignedRange(consensusIndexer, part.locator(), part.childIndex());
		int consensusLength = consensusIndexer.getLength();
		// Example: length 100, aligned 90..110, HEAD range 95..100 becomes 95..110. A HEAD part
		// then returns at the next test, because it is not TAIL.
		if (part.wrap() == Wrap.HEAD && alignedRange.n1 <= consensusLength) {//unwrap tail
			if (consensusLength < alignedRange.n2 && zeroConsensusPos2 == consensusLength) {
				range.n2 = alignedRange.n2;
			}
			//else do nothing
		}
		if (part.wrap() != Wrap.TAIL) {
			return range;
		}
		//unwrap head
		if (alignedRange.n1 < consensusLength && consensusLength <= alignedRange.n2 && zeroConsensusPos1 == 0) {
			range.n1 = alignedRange.n1;
		} else {
			range.n1 += consensusLength;
		}
		range.n2 += consensusLength;
		return range;
	}
	
	/**
	 * Uses the indexer from getExcludeEndsIndexer, so the range spans only the aligned part of the
	 * child and not its unaligned ends.
	 */
	private DoubleInt getAlignedRange(ConsensusIndexer consensusIndexer, SequenceLocator locator, int childIndex) {
		ConsensusIndexer indexer = consensusIndexer.getExcludeEndsIndexer();
		return new DoubleInt(indexer.getSequenceStart(locator, childIndex),
			indexer.getSequenceEnd(locator, childIndex));
	}

	/**
	 * The new bounds alignStart..alignEnd must lie inside the child's current start..end, be
	 * non-empty and cover at least one residue. In a circular cluster, shrinking either side must
	 * also not make the match span more than the main length.
	 */
	@Override
	public boolean canMoveLocalAlignmentEnds(AssemblySequenceCluster cluster, MultiIndexer indexer, SequenceLocator locator, int childNumber, int alignStart, int alignEnd) {
		int sequenceStart = indexer.getSequenceStart(locator, childNumber);
		if (alignStart < sequenceStart) {
			return false;
		}
		int sequenceEnd = indexer.getSequenceEnd(locator, childNumber);
		if (sequenceEnd < alignEnd) {
			return false;
		}
		if (alignEnd <= alignStart) {
			return false;
		}
		// A negative position is turned back with ~, for example -6 becomes 5, so a gap column
		// still maps to a residue index.
		int positionStart = indexer.getSequencePosition(locator, childNumber, alignStart);
		if (positionStart < 0) {
			positionStart = ~positionStart;
		}
		int positionEnd = indexer.getSequencePosition(locator, childNumber, alignEnd);
		if (positionEnd < 0) {
			positionEnd = ~positionEnd;
		}
		// Equal residue indices mean the new bounds enclose no residue.
		if (positionStart == positionEnd)  {
			return false;
		}
		// Only a cut on either side turns aligned residues into unaligned ends, which can widen
		// the match's span on a circular main sequence.
		if (cluster.isCircular() && (sequenceStart < alignStart || alignEnd < sequenceEnd)) {
			// check if we are wrapping around
			BasicIndexer childIndexer = new DefaultBasicIndexer(indexer, locator, childNumber);
			int childBegin = RegionTools.convertFromAlignmentCoordinates(alignStart, childIndexer);
			int childEnd = RegionTools.convertFromAlignmentCoordinates(alignEnd, childIndexer);
			int matchNum = ((IndexSequenceLocator) locator).index;
			ScatteredLocalAlignment match = cluster.getMatch(matchNum);
			DoubleInt coverage = BasicLocalAlignmentTools.getMainCoverageWithUnalignedEnds(match);
			// The cursor walks the child's columns with unaligned ends included. GAP_RES columns
			// before childBegin or at or after childEnd are counted as residues that would join
			// the 5' or 3' end.
			LocalCursor cursor = BasicLocalAlignmentTools.createLocalCursor(null, cluster.getMainSequenceLength(), match,
				childNumber, UnalignedEnds.INCLUDE);
			int added5prime = 0;
			int added3prime = 0;
			while (true) {
				if (cursor.alignType() == BasicLocalAlignmentCursor.AlignType.GAP_RES) {
					if (cursor.matchPosition() < childBegin) {
						added5prime++;
					}
					if (childEnd <= cursor.matchPosition()) {
						added3prime++;
					}
				}
				if (!cursor.next()) {
					break;
				}
			}
			// Coverage grows by those counts and is compared with the main length, as in
			// canReplaceSymbols.
			coverage.n1 = Math.min(coverage.n1, BasicLocalAlignmentTools.getMainStartWithPrefix(match, childNumber) - added5prime);
			coverage.n2 = Math.max(coverage.n2, BasicLocalAlignmentTools.getMainEndWithSuffix(match, childNumber) + added3prime);
			if (cluster.getMainSequenceLength() < coverage.n2 - coverage.n1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks again with canMoveLocalAlignmentEnds and throws if refused. It captures the child's
	 * old geometry, performs the move, finds the match again, measures the new geometry, and
	 * refreshes derived rows according to the cluster kind.
	 */
	@Override
	public void moveLocalAlignmentEndsUndoable(AssemblySequenceCluster cluster, MultiIndexer indexer, SequenceLocator locator, int childNumber, int alignStart, int alignEnd) {
		if (!canMoveLocalAlignmentEnds(cluster, indexer, locator, childNumber, alignStart, alignEnd)) {
			throw new IllegalArgumentException("cannot move child local aligment "
				+ locator + "/" + childNumber
				+ " in cluster '" + cluster + "' to " + alignStart + ".." + alignEnd);
		}
		int matchNum = ((IndexSequenceLocator) locator).index;
		ScatteredLocalAlignment match = cluster.getMatch(matchNum);
		int oldNumMatches = cluster.getMatchCount();
		
		String matchId = match.getId();
		BasicLocalAlignment child = match.getChildLocalAlignment(childNumber);
		// These values must be read before the move, because the cluster is edited in place.
		int oldAlignmentLength = indexer.getLength();
		int oldSequenceStart = indexer.getSequenceStart(locator, childNumber);
		int oldSequencePos = indexer.getSequencePosition(locator, childNumber, oldSequenceStart);
		int oldSequenceEnd = indexer.getSequenceEnd(locator, childNumber);
        SequenceClusterIndexer alignmentIndex1 = new SequenceClusterIndexer(cluster, false);
        BasicIndexer childIndexer1 = new DefaultBasicIndexer(alignmentIndex1, locator, childNumber);
		GlobalAlignment g = cluster.getGlobalAlignment();
		// Alignment column of the child's main start; the last argument is true only when the
		// child has no start offset.
		int oldAlignmentStart = g.getAlignmentPositionMain(false, child.getMainStartPosition(), child.getMatchStartOffset() == 0);
		int oldAlignmentEnd = childIndexer1.getSequenceEnd();
		int oldMatchStartOffset = child.getMatchStartOffset();
		int oldMatchEndOffset = child.getMatchEndOffset();
	
		// update the cluster
		SequenceClusterTools.moveLocalAlignmentEnds(cluster, indexer, locator, childNumber, alignStart, alignEnd);
		
		
		// refresh match and related data
		if (cluster.getMatchCount() == oldNumMatches) {
			// With the match count unchanged the old index is reused; otherwise the match is found
			// again by the id captured before the move.
			matchNum = ((IndexSequenceLocator) locator).index;
		} else {
			matchNum = cluster.getMatchNumber(matchId);
			// -1 means the match is gone, so there is nothing left to refresh.
			if (matchNum == -1) {
				throw new IllegalStateException("The adjusted local alignment is no longer in the cluster!");
			}
		}
		match = cluster.getMatch(matchNum);
		// The locator is rebuilt from the possibly changed index, so the indexers below address
		// the right row.
		locator = IndexSequenceLocator.valueOf(matchNum);
		child = match.getChildLocalAlignment(childNumber);
        MultiIndexer alignmentIndex = new SequenceClusterIndexer(cluster, true);
        int newAlignmentLength = alignmentIndex.getLength();

		int newMatchEnd = child.getMatchEndPosition();
        BasicIndexer childIndexer = new DefaultBasicIndexer(alignmentIndex, locator, childNumber);
		GlobalAlignment newG = cluster.getGlobalAlignment();
		int newAlignmentStart = newG.getAlignmentPositionMain(false, child.getMainStartPosition(), child.getMatchStartOffset() == 0);

		// Alignment column of the child's new last residue.
		int newAlignmentEnd = RegionTools.convertLastPosition(newMatchEnd, childIndexer);
		
		int newSequenceStart = alignmentIndex.getSequenceStart(locator, childNumber);
		int newSequencePos = alignmentIndex.getSequencePosition(locator, childNumber, newSequenceStart);
		int newSequenceEnd = alignmentIndex.getSequenceEnd(locator, childNumber);

		LOGGER.trace("oldSequencePos: '{}', oldSequenceStart: '{}', oldSequenceEnd: '{}, oldAlignmentLength: '{}'", oldSequencePos, oldSequenceStart, oldSequenceEnd, oldAlignmentLength);
		LOGGER.trace("newSequencePos: '{}', newSequenceStart: '{}', newSequenceEnd: '{}, newAlignmentLength: '{}'", newSequencePos, newSequenceStart, newSequenceEnd, newAlignmentLength);
		// Make sure consensus etc. are updated
        if (!cluster.isCircular()) {
            if (null == cluster.getConsensus()) {
                // Linear cluster without a consensus: if the start, end, position or alignment
                // length changed, one span covering old and new is refreshed. Otherwise the spans
                // around the start and the end are refreshed separately.
                if (oldSequencePos != newSequencePos ||
                	oldSequenceStart != newSequenceStart || oldSequenceEnd != newSequenceEnd ||
                	newAlignmentLength != oldAlignmentLength)
                {
					// update main sequence since gaps have changed
                    SequenceClusterConflictTools.updateExistingMainSequence(cluster, Math.min(oldAlignmentStart, newSequenceStart),
                        Math.min(newAlignmentLength, Math.max(oldSequenceEnd, newSequenceEnd)));

                    // update conflict annotations
                    alignmentIndex = new SequenceClusterIndexer(cluster, true);
                    // Conflicts are redone over the same span when the main refresh kept the
                    // length, and over the whole alignment when it did not.
                    int lengthDiff = alignmentIndex.getLength() - oldAlignmentLength;
                    if (lengthDiff == 0) {
						SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster,
							Math.min(oldSequenceStart, newSequenceStart),
							Math.min(newAlignmentLength, Math.max(oldSequenceEnd, newSequenceEnd)));
                    } else {
						SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster, 0, alignmentIndex.getLength());
                    }
                } else {
                    // update main sequence around the start of the child alignment
                    SequenceClusterConflictTools.updateExistingMainSequence(cluster,
                        Math.min(oldAlignmentStart, newAlignmentStart),
                        Math.max(oldAlignmentStart, newAlignmentStart));
                    alignmentIndex = new SequenceClusterIndexer(cluster, true);
                    boolean updateConflictAnnotationsGlobally = false;
                    int lengthDiff = alignmentIndex.getLength() - oldAlignmentLength;
                    LOGGER.trace("First lengthDiff: '{}'", lengthDiff);
                    if (lengthDiff == 0) {
                        SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster,
                            Math.min(oldAlignmentStart, newAlignmentStart),
                            Math.max(oldAlignmentStart, newAlignmentStart));
                    } else {
                        // The start refresh changed the length, so the end columns move by the
                        // same amount and conflicts are redone globally afterwards.
                        updateConflictAnnotationsGlobally = true;
                        oldAlignmentEnd += lengthDiff;
                        newAlignmentEnd += lengthDiff;
                        LOGGER.trace("oldAlignmentEnd = '{}' and newAlignmentEnd = '{}'", oldAlignmentEnd, newAlignmentEnd);
                    }
                    // update main sequence around the end of the child alignment
                    int lengthBeforeEndUpdate = alignmentIndex.getLength();
                    SequenceClusterConflictTools.updateExistingMainSequence(cluster,
                        Math.min(Math.max(0, oldAlignmentEnd - oldMatchEndOffset), newAlignmentEnd),
                        Math.max(oldAlignmentEnd, newAlignmentEnd));
                    alignmentIndex = new SequenceClusterIndexer(cluster, true);
                    lengthDiff = alignmentIndex.getLength() - lengthBeforeEndUpdate;
                    LOGGER.trace("Second lengthDiff: '{}', updateConflictAnnotationsGlobally: '{}'", lengthDiff, updateConflictAnnotationsGlobally);
                    // Conflicts stay local only if neither refresh changed the alignment length.
                    if (lengthDiff == 0 && !updateConflictAnnotationsGlobally) {
                        SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster,
                            Math.max(0, Math.min(oldAlignmentEnd - match.getMatchEndOffset(), newAlignmentEnd)),
                            Math.max(oldAlignmentEnd, newAlignmentEnd));
                    } else {
                        SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster, 0, alignmentIndex.getLength());
                    }
                }
            } else {
              // With a consensus, any geometry or offset change refreshes one wide span. Otherwise
              // only the columns between the old and new start, and between the old and new end,
              // are refreshed.
              if (oldSequenceStart != newSequenceStart || oldSequenceEnd != newSequenceEnd ||
                	newAlignmentLength != oldAlignmentLength || child.getMatchStartOffset() != oldMatchStartOffset || child.getMatchEndOffset() != oldMatchEndOffset)
                {
                  // update parts of consensus
                  SequenceClusterConsensusTools.updateConsensus(cluster, Math.min(oldAlignmentStart, newSequenceStart),
                      Math.min(newAlignmentLength, Math.max(oldSequenceEnd, newSequenceEnd)));
              } else {
                  SequenceClusterConsensusTools.updateConsensus(cluster,
                	  Math.min(oldAlignmentStart, newAlignmentStart),
                	  Math.max(oldAlignmentStart, newAlignmentStart));
                  SequenceClusterConsensusTools.updateConsensus(cluster,
                	  Math.min(oldAlignmentEnd, newAlignmentEnd),
                	  Math.max(oldAlignmentEnd, newAlignmentEnd));
              }
            }
        } else if (cluster.isDeNovoResult()) {
            // regenerate main sequence and conflict annotations
            SequenceClusterConflictTools.updateExistingMainSequence(cluster, 0, cluster.getGlobalAlignment().getLength(false));
            // A circular de novo result regenerates the whole main sequence and all conflict
            // annotations; other circular clusters regenerate the whole consensus.
            SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster);
        } else {
            // regenerate whole consensus
            SequenceClusterConsensusTools.updateConsensus(cluster, 0, cluster.getGlobalAlignment().getLength(false));
		} 
        
        SequenceClusterTools.removeAllGapColumns(cluster);
	}

	@Override
	public void removeMatchUndoable(AssemblySequenceCluster cluster, SequenceLocator matchLocator) {
		// Columns the match occupies are taken before removal, because the match's data is gone
		// afterwards.
		int matchNum = ((IndexSequenceLocator) matchLocator).index;
		
		// figure out set of rows to update
		GlobalAlignment g = cluster.getGlobalAlignment();
		int alignmentLength = g.getLength(false);
		int updateAlignmentStart = g.getMatchStart(false, matchNum);
		ScatteredLocalAlignment match = cluster.getMatch(matchNum);
		int mainEnd = match.getMainEndPosition();

		// Find update alignment end
		int updateAlignmentEnd;
		if (match.getMatchEndOffset() == 0) {
			// Without an end offset, the main end's column is the range end.
			updateAlignmentEnd = g.getAlignmentPositionMain(true, mainEnd, true);
		} else { // add one to make sure the last column is updated as well
			updateAlignmentEnd = Math.min(g.getAlignmentPositionMain(true, mainEnd, true) + 1, g.getLength(false));
		}

		// Update the cluster
		cluster.removeMatch(matchNum);

		// Measured after removal so that the shrinkage can be applied to the saved range end.
		int newAlignmentLength = cluster.getGlobalAlignment().getLength(false);

		// Make sure consensus etc. are updated
		if (null == cluster.getConsensus()) {
			// Without a consensus, the main sequence and conflicts are refreshed over the whole
			// alignment.
			SequenceClusterConflictTools.updateExistingMainSequence(cluster, 0, newAlignmentLength);
			SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster, 0, cluster.getGlobalAlignment().getLength(false));
		} else if (cluster.isCircular()) {
			// regenerate whole consensus
			SequenceClusterConsensusTools.updateConsensus(cluster, 0, cluster.getGlobalAlignment().getLength(false));
		} else {
			// Shifts the saved end by the length change. Example: length 200 falling to 195 moves
			// an end of 120 to 115.
			int addedLength = newAlignmentLength - alignmentLength;
			SequenceClusterConsensusTools.updateConsensus(cluster, updateAlignmentStart, updateAlignmentEnd + addedLength);
		}
		SequenceClusterTools.removeAllGapColumns(cluster);
	}

    /**
     * Adds matches, optionally as factory copies, sorts all matches by alignment start, then
     * refreshes derived rows over the columns the new matches span.
     */
    @Override
	public void addMatchesUndoable(AssemblySequenceCluster cluster, List<ScatteredLocalAlignment> matches, boolean copy) {
        int oldNumMatches = cluster.getMatchCount();
        List<ScatteredLocalAlignment> matchesToAdd;
        if (copy) {
        	// Each input is mapped through createLocalAlignment and the results are collected into
        	// a new list, so the caller's objects are not placed in the cluster.
        	matchesToAdd = IteratorTools.getList(IteratorTools.getMappedIterator(matches.iterator(), 
				new Mapper<ScatteredLocalAlignment, ScatteredLocalAlignment>() {
        			@Override
					public ScatteredLocalAlignment getMappingOf(ScatteredLocalAlignment from) {
        				return clusterFactory.createLocalAlignment(from);
        			}
            	}));
        } else  {
        	matchesToAdd = matches;
        }
        cluster.addMatches(matchesToAdd);
        // Sort newly added matches by alignment start position:
        Permutation p = PermutationTools.getSortingPermutation(cluster.getMatches(), SequenceClusterTools.ALIGNMENT_START_COMPARATOR);
        cluster.rearrangeMatches(p);

        // Sentinels: if no match was added, start stays at MAX_VALUE and end at MIN_VALUE.
        int updateAlignmentStart = Integer.MAX_VALUE;
        int updateAlignmentEnd = Integer.MIN_VALUE;
        GlobalAlignment g = cluster.getGlobalAlignment();
        int alignmentLength = g.getLength(false);
        int newNumberOfMatches = cluster.getMatchCount();
        // Indices from oldNumMatches upward are taken as those of the added matches, and each is
        // mapped through p to its position after sorting.
        for (int matchNum = oldNumMatches; matchNum < newNumberOfMatches; matchNum++) {
            int permutedMatchNum = p.getNewId(matchNum);
            updateAlignmentStart = Math.min(updateAlignmentStart, g.getMatchStart(false, permutedMatchNum));
            updateAlignmentEnd = Math.max(updateAlignmentEnd, g.getMatchEnd(false, permutedMatchNum));
        }
        if (null == cluster.getConsensus()) {
            // In a circular cluster, a new match ending past the alignment length forces a refresh
            // of the whole alignment.
            if (cluster.isCircular() && alignmentLength < updateAlignmentEnd) {
                SequenceClusterConflictTools.updateExistingMainSequence(cluster, 0, alignmentLength);
                SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster);
            } else {
                SequenceClusterConflictTools.updateExistingMainSequence(cluster, updateAlignmentStart, updateAlignmentEnd);
                // The conflict range end is moved by however much the alignment grew during the
                // main sequence refresh.
                SequenceClusterConflictTools.updateExistingConflictAnnotations(
					cluster, updateAlignmentStart, updateAlignmentEnd + (cluster.getGlobalAlignment().getLength(false) - alignmentLength));
            }
        } else if (cluster.isCircular()) {
            // regenerate whole consensus
            SequenceClusterConsensusTools.updateConsensus(cluster, 0, alignmentLength);
        } else {
            SequenceClusterConsensusTools.updateConsensus(cluster, updateAlignmentStart, updateAlignmentEnd);
        }
        SequenceClusterTools.removeAllGapColumns(cluster);
	}

    /**
     * Copies the selected columns of the main or consensus row into every match overlapping them,
     * inside an undo and event block, then refreshes derived rows over the widened range. Nothing
     * happens without an active special row, a selection, or an overlapping match.
     */
    @Override
	public void transferSelectionToAllReads(AssemblySequenceCluster cluster, ModificationCallback callback) {
		Sequence activeSequence = cluster.getActiveSequence();
		if (null == activeSequence) {
			return;
		}
		MultiIndexer origIndexer = new SequenceClusterIndexer(cluster, false);
		SequenceLocator origLocator = origIndexer.getSequenceLocator(activeSequence);
		// Only the main or consensus row can be the source; a selection on a read is ignored.
		if (!origLocator.isSpecial()) {
			return;
		}
		
		Region selection = activeSequence.getSelection().getRegion();
		if (null == selection) {
			return;
		}
		int origFirstPos = selection.getFirstPos().getMin();
		int origLastPos = selection.getLastPos().getMax();
		BasicIndexer correctIndexer = new DefaultBasicIndexer(origIndexer, origLocator, 0);
		int firstPos;
		int lastPos;
		// For an empty selection the first and last positions are converted with the opposite
		// functions. Otherwise the interval is converted as a whole.
		if (origFirstPos == origLastPos) {
			firstPos = RegionTools.convertLastPosition(origFirstPos, correctIndexer);
			lastPos = RegionTools.convertFirstPosition(origLastPos, correctIndexer);
		} else {
			Interval translatedSelection = RegionTools.convertToAlignmentCoordinates(new SimpleInterval(origFirstPos, origLastPos), correctIndexer);
			firstPos = translatedSelection.getFirstPos().getMin();
			lastPos = translatedSelection.getLastPos().getMax();
		}
		
		GlobalAlignment g = cluster.getGlobalAlignment();
		// Gives the match index range n1..n2; n2 < n1 means no match overlaps the selection.
		DoubleInt intersectingMatches = g.getIntersectingMatches(false, firstPos, lastPos);
		if (intersectingMatches.n2 < intersectingMatches.n1) {
			intersectingMatches = null;
		}
		DoubleInt secondPart = null;
		
		// In a circular cluster, a selection inside the wrap length also reaches wrapped matches.
		// Those beyond the overlapping range form secondPart. Example: overlapping 3..5 and
		// wrapped 4..9 give secondPart 6..9.
		if (cluster.isCircular() && firstPos < g.getWrapLength(false)) {
			DoubleInt wrappedMatches = g.getWrappedMatches(false);
			if (intersectingMatches == null) {
				intersectingMatches = wrappedMatches;
			} else if (intersectingMatches.n2 < wrappedMatches.n2) {
				secondPart = new DoubleInt(Math.max(intersectingMatches.n2 + 1, wrappedMatches.n1), wrappedMatches.n2);
			}
		}
		
		if (null == intersectingMatches) return;

		// Symbols are read from the source row once, before any match is edited.
		byte[] newSelectionSymbols = IndexerTools.getAlignedSymbols(firstPos, lastPos,
				activeSequence.getSymbolIterator(), correctIndexer);

		cluster.startUndoAndEventBlock("transfer selection to all reads");

		// The effect range starts as the selection and is widened by the spans of the edited
		// matches.
		final SingleInt effectStart = new SingleInt(firstPos);
		final SingleInt effectEnd = new SingleInt(lastPos);
		final int origNumberOfMatches = cluster.getMatchCount();
		// Captured before any edit; for wrapped matches the selection bounds are shifted by this
		// length.
		final int origTotalOffset = g.getLength(true);
		
		try {
			cluster.startNoChildHistoriesBlock();
			// Transfer the selection to all matches overlapping the selected columns
			try {
				// Mutable holders let the local classes below see the alignment and indexer that
				// are rebuilt after each modifyMatches call.
				final SingleReference<GlobalAlignment> alignmentRef = new SingleReference<GlobalAlignment>(g);
				final SingleReference<MultiIndexer> multiIndexerRef = new SingleReference<MultiIndexer>(origIndexer);

				// Edits only wrapped matches, at the selection shifted by origTotalOffset.
				class ExtensionTransferringModifier implements SequenceCluster.MatchModifier {
					@Override
					public void modifyMatch(SequenceCluster.MatchAccess access) {
						// only wrapped matches; their symbols are replaced in the wrapped coordinates
						if (alignmentRef.r.isMatchWrapped(false, access.getIndex())) {
							SequenceClusterTools.replaceMatchSymbols(cluster, access, -1,
								firstPos + origTotalOffset, lastPos + origTotalOffset,
								newSelectionSymbols, multiIndexerRef.r, callback);
						}
					}
				}
				ExtensionTransferringModifier extensionTransferringModifier = new ExtensionTransferringModifier();
				
				// Edits every match in the range at the unshifted selection, widening the effect
				// range with each match's span before its edit.
				class NoExtensionTransferringModifier implements SequenceCluster.MatchModifier {
					@Override
					public void modifyMatch(SequenceCluster.MatchAccess access) {
						effectStart.n = Math.min(effectStart.n, alignmentRef.r.getMatchStart(false, access.getIndex()));
						effectEnd.n = Math.max(effectEnd.n, alignmentRef.r.getMatchEnd(false, access.getIndex()));
						SequenceClusterTools.replaceMatchSymbols(cluster, access, -1,
							firstPos, lastPos,
							newSelectionSymbols, multiIndexerRef.r, callback);
					}
				}
				NoExtensionTransferringModifier noExtensionTransferringModifier = new NoExtensionTransferringModifier();
				
				if (null != secondPart) {
					if (cluster.isCircular()) {
						// Process the wrapped matches of the second part
						cluster.modifyMatches(extensionTransferringModifier, secondPart.n1, secondPart.n2 + 1, null);
						alignmentRef.r = cluster.getGlobalAlignment();
						multiIndexerRef.r = new SequenceClusterIndexer(cluster, alignmentRef.r, false);
						// Edits may remove matches, so the upper index is clamped to the new count
						// before the second pass.
						secondPart.n2 = Math.min(secondPart.n2, cluster.getMatchCount() - 1);
					}
					if (secondPart.n1 <= secondPart.n2) {
						// Process the remaining matches of the second part
						cluster.modifyMatches(noExtensionTransferringModifier, secondPart.n1, secondPart.n2 + 1, null);
						alignmentRef.r = cluster.getGlobalAlignment();
						multiIndexerRef.r = new SequenceClusterIndexer(cluster, alignmentRef.r, false);
					}
				}

				if (cluster.isCircular()) {
					// Process the wrapped matches overlapping the selection (1st part)
					cluster.modifyMatches(extensionTransferringModifier, intersectingMatches.n1, intersectingMatches.n2 + 1, null);
					alignmentRef.r = cluster.getGlobalAlignment();
					multiIndexerRef.r = new SequenceClusterIndexer(cluster, alignmentRef.r, false);
					intersectingMatches.n2 = Math.min(intersectingMatches.n2, cluster.getMatchCount() - 1);
				}
				
				if (intersectingMatches.n1 <= intersectingMatches.n2) {
					cluster.modifyMatches(noExtensionTransferringModifier, intersectingMatches.n1, intersectingMatches.n2 + 1, null);
				}
			} catch (InterruptedException e) {
				// The InterruptedException from modifyMatches is rethrown as an AssertionError.
				throw new AssertionError(e);
			}
			
			cluster.endNoChildHistoriesBlock();
			int matchesRemoved =  origNumberOfMatches - cluster.getMatchCount();

			// Widen the effect range by the remaining intersecting matches
			GlobalAlignment newG = cluster.getGlobalAlignment();
			// Removed matches shift the range down, so its upper end shrinks by the removed count,
			// and spans are read from the new alignment.
			for (int matchOrig = intersectingMatches.n1; matchOrig <= intersectingMatches.n2 - matchesRemoved; matchOrig++) {
				effectStart.n = Math.min(effectStart.n, newG.getMatchStart(false, matchOrig));
				effectEnd.n = Math.max(effectEnd.n, newG.getMatchEnd(false, matchOrig));
			}
			
			if (null == cluster.getConsensus()) {
				if (cluster.isCircular()) {
					// regenerate whole consensus
					SequenceClusterConflictTools.updateExistingMainSequence(cluster, 0, cluster.getGlobalAlignment().getLength(true));
					SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster);
				} else {
					// Clamped to the current length, and skipped when empty, because edits may
					// have shortened the alignment.
					effectEnd.n = Math.min(effectEnd.n, newG.getLength(false));
					if (effectStart.n < effectEnd.n) {
						SequenceClusterConflictTools.updateExistingMainSequence(cluster, effectStart.n, effectEnd.n);
						GlobalAlignment updatedG = cluster.getGlobalAlignment();
						effectEnd.n = Math.min(effectEnd.n, updatedG.getLength(false));

						if (effectStart.n < effectEnd.n) {
							// update conflict annotations
							SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster, effectStart.n, effectEnd.n);
						}
					}
				}
			} else {
				if (cluster.isCircular()) {
					// regenerate whole consensus
					SequenceClusterConsensusTools.updateConsensus(cluster, 0, cluster.getGlobalAlignment().getLength(true));
				} else if (newG.getLength(false) == g.getLength(false)) {
					SequenceClusterConsensusTools.updateConsensus(cluster, effectStart.n, effectEnd.n);
				} else {
					SequenceClusterConsensusTools.updateConsensus(cluster, effectStart.n, newG.getLength(false));
				}
			}
	        SequenceClusterTools.removeAllGapColumns(cluster);
		} finally {
	        // The undo and event block is closed even when an edit throws.
	        cluster.endUndoAndEventBlock();
		}
    }

	/**
	 * Allows copying from a read only: the active sequence must be a non-special row with a
	 * selection inside one child, and the selection must not cross the alignment end. A reason is
	 * appended when reason is non-null.
	 */
	public boolean canTransferSelectionFromRead(AssemblySequenceCluster cluster, StringBuilder reason) {
        Sequence activeSequence = cluster.getActiveSequence();
        if (activeSequence == null) {
            if (reason == null) {
                return false;
            }
            reason.append("No selection");
            return false;
        }
		MultiIndexer origIndexer = new SequenceClusterIndexer(cluster, false);
		SequenceLocator origLocator = origIndexer.getSequenceLocator(activeSequence); 
		if (origLocator.isSpecial()) {
            if (reason == null) {
                return false;
            }
            reason.append("Selection not on match sequence");
            return false;
		}
        Region selection = activeSequence.getSelection().getRegion();        		
        if (null == selection) {
            if (reason == null) {
                return false;
            }
            reason.append("No selection");
            return false;
        }
        int origFirstPos = selection.getFirstPos().getMin();
        int origLastPos = selection.getLastPos().getMax();

        // The child holding the first position must also hold the last selected position;
        // otherwise the selection spans two children.
        int childNumber = origIndexer.getSequenceChildIndex(origLocator, origFirstPos);
        if (origFirstPos < origLastPos && origIndexer.getSequenceChildIndex(origLocator, origLastPos - 1) != childNumber) {
            if (reason == null) {
                return false;
            }
            reason.append("Only possible to transfer selection from one child alignment at a time");
            return false;
        }
        BasicIndexer childIndexer2 = new DefaultBasicIndexer(origIndexer, origLocator, childNumber);
        final int childFirstPos;
        final int childLastPos;
        // An empty selection is converted with the opposite functions and then clamped to the
        // child's extent.
        if (origFirstPos == origLastPos) {
            childFirstPos = Math.max(RegionTools.convertLastPosition(origFirstPos, childIndexer2),
                childIndexer2.getSequenceStart());
            childLastPos = Math.min(RegionTools.convertFirstPosition(origLastPos, childIndexer2),
                childIndexer2.getSequenceEnd());
        } else {
            childFirstPos = RegionTools.convertFirstPosition(origFirstPos, childIndexer2);
            childLastPos = RegionTools.convertLastPosition(origLastPos, childIndexer2);
        }
        int alignmentLength = origIndexer.getLength();
        // Example: length 100 and child columns 95..105 straddle the wrap point and are refused.
        if (childFirstPos < alignmentLength && alignmentLength < childLastPos) {
            if (reason == null) {
                return false;
            }
            reason.append("Not possible to transfer wrapped selections");
            return false;
        }
        return true;
	}        
        
	/**
	 * Copies the read's aligned symbols into the consensus row, or into the main row when there is
	 * no consensus, over the same columns. It throws IllegalStateException when
	 * canTransferSelectionFromRead refuses.
	 */
	public void transferSelectionFromRead(AssemblySequenceCluster cluster, ModificationCallback callback) {
        StringBuilder reason = new StringBuilder();
        if (!canTransferSelectionFromRead(cluster, reason)) {
            throw new IllegalStateException("Cannot transfer selection from read: " + reason.toString());
        }
        MultiIndexer origIndexer = new SequenceClusterIndexer(cluster, false);
        Sequence activeSequence = cluster.getActiveSequence();
        SequenceLocator origLocator = origIndexer.getSequenceLocator(activeSequence);
        Region selection = activeSequence.getSelection().getRegion();
        int origFirstPos = selection.getFirstPos().getMin();
        int origLastPos = selection.getLastPos().getMax();

        int childNumber = origIndexer.getSequenceChildIndex(origLocator, origFirstPos);
        BasicIndexer childIndexer2 = new DefaultBasicIndexer(origIndexer, origLocator, childNumber);
            
        int matchNum = ((IndexSequenceLocator) origLocator).index;
        ScatteredLocalAlignment match = cluster.getMatch(matchNum);
        BasicLocalAlignment child = match.getChildLocalAlignment(childNumber);
        // The selection is clipped to the child's match range before conversion.
        final int correctFirstPos = Math.max(origFirstPos, child.getMatchStartPosition());
        final int correctLastPos = Math.min(origLastPos, child.getMatchEndPosition());
        final int childFirstPos;
        final int childLastPos;
        if (correctFirstPos == correctLastPos) {
            childFirstPos = Math.max(RegionTools.convertLastPosition(correctFirstPos, childIndexer2),
                childIndexer2.getSequenceStart());
            childLastPos = Math.min(RegionTools.convertFirstPosition(correctLastPos, childIndexer2),
                childIndexer2.getSequenceEnd());
        } else {
            childFirstPos = RegionTools.convertFirstPosition(correctFirstPos, childIndexer2);
            childLastPos = RegionTools.convertLastPosition(correctLastPos, childIndexer2);
        }
        
        boolean wrapped = false;
        int alignmentLength = origIndexer.getLength();
        int firstPos = childFirstPos;
        int lastPos = childLastPos;
        // Columns at or past the alignment length belong to the wrapped copy. They are shifted
        // down for the destination row and back up when reading the read. Example: length 100
        // turns 103..108 into 3..8.
        if (alignmentLength <= firstPos) {
            wrapped = true;
            firstPos -= alignmentLength;
            lastPos -= alignmentLength;
        }
        
        Sequence selectedSequence;
        ClusterSpecialLocator destinationLocator;
        if (null == cluster.getConsensus()) {
            selectedSequence = cluster.getMainSequence();
            destinationLocator = ClusterSpecialLocator.MAIN;
        } else {
            selectedSequence = cluster.getConsensus().getSequence();
            destinationLocator = ClusterSpecialLocator.CONSENSUS;
        }
        // The range is clipped to the destination row's extent; an empty result leaves the cluster
        // untouched.
        int firstAllowed = Math.max(firstPos, origIndexer.getSequenceStart(destinationLocator));
        int lastAllowed = Math.min(lastPos, origIndexer.getSequenceEnd(destinationLocator));
        if (lastAllowed <= firstAllowed) return; // nothing to do
        
        BasicIndexer correctIndexer = new DefaultBasicIndexer(origIndexer, destinationLocator, 0);

        byte[] newConsensusSymbols;
        if (wrapped) {
            newConsensusSymbols = IndexerTools.getAlignedSymbols(firstAllowed + alignmentLength, lastAllowed + alignmentLength,
                activeSequence.getSymbolIterator(), childIndexer2);
        } else {
            newConsensusSymbols = IndexerTools.getAlignedSymbols(firstAllowed, lastAllowed,
                activeSequence.getSymbolIterator(), childIndexer2);
        }

        byte[] oldConsensusSymbols = IndexerTools.getAlignedSymbols(firstAllowed, lastAllowed,
                selectedSequence.getSymbolIterator(), correctIndexer);

        // Identical symbols mean no edit, so no undo step is recorded.
        if (Arrays.equals(newConsensusSymbols, oldConsensusSymbols)) {
            return;
        }
        
        cluster.startUndoAndEventBlock("transfer selection from read");
    
        // The destination is a special row, so the overload without a child index is used.
        SequenceClusterTools.replaceSymbols(cluster, destinationLocator, firstAllowed, lastAllowed, newConsensusSymbols, origIndexer, callback);
        SequenceClusterTools.removeAllGapColumns(cluster);
        
        cluster.endUndoAndEventBlock();
    }
}
