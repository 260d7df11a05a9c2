/*
 * Wraps one scattered local alignment and keeps its positions, so that callers can suggest new
 * placements for its child alignments and then rebuild the alignment from them. The positions of
 * the alignment and of each child are read once at construction. Per-child state (ChildAlignment)
 * and normalized symbols are built only on first use. Callers mark, flag and give replacements to
 * children through getChild, then call tryRealign. tryRealign rebuilds the alignment only when at
 * least one replacement exists and every ordering, overlap and bounds check passes. Results are
 * read through getRealignedAlignmentOrNull, getOutputMainStart, orderComparator and the count
 * methods, and isSameAs plus copyFrom let one state take over the results of an identical one.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndSplicedLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SplicedLocalAlignment;

import java.util.Arrays;
import java.util.Comparator;

public class AlignmentState {

	/**
	 * Shared factory used both to build the realigned alignment and to move copied child
	 * replacements.
	 */
	private static final SequenceClusterFactory clusterFactory = FactoryManager.getInstance().getSequenceClusterFactory();
	/**
	 * Compares alignments by start; orderComparator uses it before falling back to the order
	 * number.
	 */
	private static final Comparator<ScatteredLocalAlignment> alignmentStartComparator = SequenceClusterTools.ALIGNMENT_START_COMPARATOR;

	private final boolean trimEnds;
	private final int mainSequenceLength;
	private final boolean circular;

	private final ScatteredLocalAlignment alignment;

	private final BasicSequence sequence;
	/**
	 * Stays null until getSymbol first runs, then holds the normalized symbols for every later
	 * call.
	 */
	private byte[] symbols;

	private final int matchStartPosition;
	private final int matchStartOffset;
	/**
	 * Always 0 here; it is the lower bound of the symbol scan in isSameAs.
	 */
	private final int startIndex;
	private final int matchEndPosition;
	private final int matchEndOffset;
	/**
	 * Separator after the last child, read at index childCount; it is the exclusive upper bound of
	 * the symbol scan in isSameAs.
	 */
	private final int lastChildSeparator;

	private final int mainStartPosition;
	private final int mainStartWithPrefix;
	private final int mainEndPosition;
	private final int mainEndWithSuffix;

	/**
	 * Tie-breaker in orderComparator, so alignments with equal starts keep a stable relative
	 * order.
	 */
	private final long order;
	/**
	 * Null until getChild is first called; the count methods return 0 while it is still null.
	 */
	private ChildAlignment[] children;

	private boolean realigned;
	/**
	 * Assigned in tryRealign before validation, so it may hold a rejected alignment; readers check
	 * realigned before trusting it.
	 */
	private ScatteredLocalAlignment realignedAlignment;

	public AlignmentState(ScatteredLocalAlignment alignment, boolean trimEnds, int mainSequenceLength, boolean circular, long order) {
		this.trimEnds = trimEnds;
		this.mainSequenceLength = mainSequenceLength;
		this.circular = circular;
		this.order = order;
		this.alignment = alignment;
		this.sequence = this.alignment.getBasicSequence();
		this.symbols = null;

		this.matchStartPosition = this.alignment.getMatchStartPosition();
		this.matchStartOffset = this.alignment.getMatchStartOffset();
		this.startIndex = 0;
		this.matchEndPosition = this.alignment.getMatchEndPosition();
		this.matchEndOffset = this.alignment.getMatchEndOffset();
		this.lastChildSeparator = this.alignment.getChildLocalAlignmentSeparator(this.alignment.getChildLocalAlignmentCount());

		this.mainStartPosition = this.alignment.getMainStartPosition();
		this.mainStartWithPrefix = BasicLocalAlignmentTools.getMainStartWithPrefix(this.alignment);
		this.mainEndPosition = this.alignment.getMainEndPosition();
		this.mainEndWithSuffix = BasicLocalAlignmentTools.getMainEndWithSuffix(this.alignment);

		this.children = null;
		this.realigned = false;
		this.realignedAlignment = null;
	}

	public ScatteredLocalAlignment getAlignment() {
		return alignment;
	}

	public BasicSequence getSequence() {
		return sequence;
	}

	public String getSequenceName() {
		return sequence.getName();
	}

	public int getMatchStartPosition() {
		return matchStartPosition;
	}

	public int getMatchStartOffset() {
		return matchStartOffset;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getMatchEndPosition() {
		return matchEndPosition;
	}

	public int getMatchEndOffset() {
		return matchEndOffset;
	}

	public int getLastChildSeparator() {
		return lastChildSeparator;
	}

	public int getMainStartPosition() {
		return mainStartPosition;
	}

	/**
	 * A nonzero match start offset moves the start one position left, e.g. main start 100 with
	 * offset 2 gives 99.
	 */
	public int getAdjustedMainStart() {
		return (matchStartOffset == 0 ? mainStartPosition : mainStartPosition - 1);
	}

	public int getMainStartWithPrefix() {
		return mainStartWithPrefix;
	}

	public int getMinMainStart() {
		return Math.min(getMainStartWithPrefix(), getAdjustedMainStart());
	}

	public int getMainEndPosition() {
		return mainEndPosition;
	}

	public int getMainEndWithSuffix() {
		return mainEndWithSuffix;
	}

	/**
	 * Normalizes the whole sequence on the first call; index must lie within the sequence's
	 * symbols.
	 */
	public byte getSymbol(int index) {
		if (symbols == null) {
			symbols = DnaSymbols.normalize(sequence.getSymbols());
		}
		return symbols[index];
	}

	public int getChildCount() {
		return alignment.getChildLocalAlignmentCount();
	}

	/**
	 * Builds every child at once on first access, then serves later calls from the same array.
	 */
	public ChildAlignment getChild(int index) {
		if (children == null) {
			int childCount = getChildCount();
			children = new ChildAlignment[childCount];

			for (int childIndex = 0; childIndex < childCount; childIndex++) {
				children[childIndex] = new ChildAlignment(childIndex, trimEnds);
			}
		}

		return children[index];
	}

	/**
	 * Rebuilds the alignment from each child's effective alignment, accepting it only when every
	 * check below passes; on any early return, realigned keeps its earlier value.
	 */
	public void tryRealign() {
		// With no replacement, nothing would change, so the costly rebuild is skipped.
		boolean hasChange = false;
		for (int index = 0; index < getChildCount(); index++) {
			if (getChild(index).hasReplacement()) {
				hasChange = true;
				break;
			}
		}
		if (!hasChange) {
			return;
		}

		// Rejects replacements that move the left mate past the right mate when the originals were
		// in order, e.g. originals at 100 and 300 with effective starts 350 and 300.
		if (alignment instanceof PairedEndLocalAlignment) {
			final PairedEndLocalAlignment pairedEnd = (PairedEndLocalAlignment)alignment;
			final int leftAlignmentIndex = pairedEnd.getLeftAlignmentIndex();
			final int rightAlignmentIndex = pairedEnd.getRightAlignmentIndex();
			BasicLocalAlignment leftChild = getChild(leftAlignmentIndex).getOriginal();
			BasicLocalAlignment rightChild = getChild(rightAlignmentIndex).getOriginal();
			BasicLocalAlignment leftEffective = getChild(leftAlignmentIndex).getEffective();
			BasicLocalAlignment rightEffective = getChild(rightAlignmentIndex).getEffective();
			if (leftEffective.getMainStartPosition() > rightEffective.getMainStartPosition() && leftChild.getMainStartPosition() <= rightChild.getMainStartPosition()) {
				return;
			}
		}

		// Effective spliced parts must not overlap their neighbours; for paired-end spliced
		// alignments the range from the left index up to the right index and the range from the
		// right index to the end are checked separately, so the pair at the boundary between them
		// is not compared.
		if (alignment instanceof PairedEndSplicedLocalAlignment) {
			final PairedEndSplicedLocalAlignment pairedEndSpliced = (PairedEndSplicedLocalAlignment)alignment;
			if (!hasNoOverlap(pairedEndSpliced.getLeftAlignmentIndex(), pairedEndSpliced.getRightAlignmentIndex())
					|| !hasNoOverlap(pairedEndSpliced.getRightAlignmentIndex(), getChildCount())) {
				return;
			}
		} else if (alignment instanceof SplicedLocalAlignment) {
			if (!hasNoOverlap(0, getChildCount())) {
				return;
			}
		}

		// The rebuilt alignment must be valid, and a paired-end spliced input must still yield a
		// paired-end spliced result.
		realignedAlignment = clusterFactory.createLocalAlignment(alignment, getChildAlignments());
		if (!ScatteredLocalAlignmentTools.isValid(realignedAlignment)
				|| (alignment instanceof PairedEndSplicedLocalAlignment && !(realignedAlignment instanceof PairedEndSplicedLocalAlignment))) {
			return;
		}
		// Any match-bounds violation against the main sequence length and circularity leaves
		// realigned false.
		ScatteredLocalAlignmentTools.MatchBoundsViolation message = ScatteredLocalAlignmentTools.checkMatchBounds(realignedAlignment, mainSequenceLength, circular);
		if (message != null) {
			return;
		}
		realigned = true;
	}

	/**
	 * Checks each adjacent pair of children from start to end (exclusive). A previous end of 200
	 * with a next start of 190 fails, while an end equal to the next start passes; ranges with
	 * fewer than two children pass.
	 */
	private boolean hasNoOverlap(int start, int end) {
		for (int index = start + 1; index < end; index++) {
			BasicLocalAlignment previous = getChild(index - 1).getEffective();
			BasicLocalAlignment next = getChild(index).getEffective();
			if (previous.getMainEndPosition() > next.getMainStartPosition()) {
				return false;
			}
		}
		return true;
	}

	public boolean isRealigned() {
		return realigned;
	}

	/**
	 * If the alignment was realigned, returns this new alignment. Otherwise null is returned.
	 */
	public ScatteredLocalAlignment getRealignedAlignmentOrNull() {
		return (realigned ? realignedAlignment : null);
	}

	/**
	 * Returns the main start position in the realigned alignment if the
	 * alignment was realigned. Otherwise the original main start position is returned.
	 */
	public int getOutputMainStart() {
		return (realigned ? realignedAlignment.getMainStartPosition() : alignment.getMainStartPosition());
	}

	/**
	 * Sorts by the start of whichever alignment will be output, realigned or original, and then by
	 * order.
	 */
	public static Comparator<AlignmentState> orderComparator() {
		return new Comparator<AlignmentState>() {
			@Override
			public int compare(AlignmentState o1, AlignmentState o2) {
				ScatteredLocalAlignment a1 = (o1.realigned ? o1.realignedAlignment : o1.alignment);
				ScatteredLocalAlignment a2 = (o2.realigned ? o2.realignedAlignment : o2.alignment);

				int compare = alignmentStartComparator.compare(a1, a2);
				if (compare != 0) {
					return compare;
				}

				return Long.compare(o1.order, o2.order);
			}
		};
	}

	/**
	 * If the alignment was realigned, returns the children of the realigned
	 * alignment. Otherwise the method returns null.
	 */
	public BasicLocalAlignment[] getRealignedChildren() {
		// Builds the array again from the current children rather than reading it from
		// realignedAlignment.
		if (!realigned) {
			return null;
		}
		return getChildAlignments();
	}

	/**
	 * Index-aligned with the children; each slot holds the replacement if one is set, otherwise
	 * the original.
	 */
	private BasicLocalAlignment[] getChildAlignments() {
		BasicLocalAlignment[] alignments = new BasicLocalAlignment[getChildCount()];
		for (int index = 0; index < getChildCount(); index++) {
			alignments[index] = getChild(index).getEffective();
		}
		return alignments;
	}

	/**
	 * Counts children marked by callers; stays 0 until some child has been built.
	 */
	public int countMarkedChildren() {
		if (children == null) {
			return 0;
		}
		int count = 0;
		for (int index = 0; index < getChildCount(); index++) {
			if (getChild(index).isMarked()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Replacements count only after a successful realign, because rejected ones are not in the
	 * output.
	 */
	public int countReplacedChildren() {
		if (children == null || !realigned) {
			return 0;
		}
		int count = 0;
		for (int index = 0; index < getChildCount(); index++) {
			if (getChild(index).hasReplacement()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Each child adds up to two: one if its start boundary moved and one if its end boundary
	 * moved.
	 */
	public int countTrimmedEdges() {
		if (children == null) {
			return 0;
		}
		int count = 0;
		for (int index = 0; index < getChildCount(); index++) {
			if (getChild(index).hasStartChange()) {
				count++;
			}
			if (getChild(index).hasEndChange()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Each child adds one for flag A and one for flag C, independent of realignment.
	 */
	public int countFlaggedBoundaries() {
		if (children == null) {
			return 0;
		}
		int count = 0;
		for (int index = 0; index < getChildCount(); index++) {
			if (getChild(index).isFlagA()) {
				count++;
			}
			if (getChild(index).isFlagC()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Like countFlaggedBoundaries, but it counts flags B and D and only after a successful
	 * realign.
	 */
	public int countFlaggedBoundariesB() {
		if (children == null || !realigned) {
			return 0;
		}
		int count = 0;
		for (int index = 0; index < getChildCount(); index++) {
			if (getChild(index).isFlagB()) {
				count++;
			}
			if (getChild(index).isFlagD()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Cheap position and separator checks run first. Each original child is then compared, and
	 * finally the normalized symbols over the child range, which triggers normalization on both
	 * states.
	 */
	public boolean isSameAs(AlignmentState other) {
		if (getChildCount() != other.getChildCount()
				|| mainStartPosition != other.mainStartPosition || mainStartWithPrefix != other.mainStartWithPrefix
				|| mainEndPosition != other.mainEndPosition || mainEndWithSuffix != other.mainEndWithSuffix
				|| matchStartPosition != other.matchStartPosition || matchStartOffset != other.matchStartOffset || startIndex != other.startIndex
				|| matchEndPosition != other.matchEndPosition || matchEndOffset != other.matchEndOffset
				|| lastChildSeparator != other.lastChildSeparator
				|| !Arrays.equals(alignment.getChildLocalAlignmentSeparators(), other.alignment.getChildLocalAlignmentSeparators())) {
			return false;
		}

		for (int index = 0; index < getChildCount(); index++) {
			if (!BasicLocalAlignmentTools.areEqual(getChild(index).original, other.getChild(index).original)) {
				return false;
			}
		}

		// Scans symbols from the first child start up to the last separator.
		for (int pos = startIndex; pos < lastChildSeparator; pos++) {
			if (getSymbol(pos) != other.getSymbol(pos)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Expects other to match this state in isSameAs terms, since children are paired by index. The
	 * realigned flag is copied without re-running the checks, and the alignment is rebuilt from
	 * this state's own alignment and children.
	 */
	public void copyFrom(AlignmentState other) {
		for (int index = 0; index < getChildCount(); index++) {
			getChild(index).copyFrom(other.getChild(index));
		}

		realigned = other.realigned;
		if (realigned) {
			realignedAlignment = clusterFactory.createLocalAlignment(alignment, getChildAlignments());
		}
	}

	/**
	 * Per-child view that reads the enclosing state's alignment and sequence. Start and end
	 * boundaries may be widened to the child's separators when end trimming is on.
	 */
	public final class ChildAlignment {

		private final BasicLocalAlignment original;
		private final int index;

		private final int matchStartPosition;
		private final int matchStartOffset;
		private final int startBoundary;
		private final int matchEndPosition;
		private final int matchEndOffset;
		private final int endBoundary;

		private final int mainStartPosition;
		private final int adjustedMainStart;
		private final int mainEndPosition;
		private final int adjustedMainEnd;

		private boolean marked;
		private BasicLocalAlignment replacement;
		private boolean flagA;
		private boolean flagB;
		private boolean flagC;
		private boolean flagD;

		private ChildAlignment(int childIndex, boolean trimEnds) {
			this.index = childIndex;
			this.original = alignment.getChildLocalAlignment(childIndex);

			this.matchStartPosition = original.getMatchStartPosition();
			this.matchStartOffset = original.getMatchStartOffset();
			this.matchEndPosition = original.getMatchEndPosition();
			this.matchEndOffset = original.getMatchEndOffset();

			this.mainStartPosition = original.getMainStartPosition();
			this.mainEndPosition = original.getMainEndPosition();

			// If trimming is off or TrimTools accepts the region between separator and match
			// start, the match start is kept. Otherwise the boundary widens to the separator and
			// the main start shifts left by the same amount, e.g. separator 10, match start 14 and
			// main start 500 give boundary 10 and start 496.
			int childLocalAlignmentSeparator = alignment.getChildLocalAlignmentSeparator(childIndex);
			int shiftedStart = this.mainStartPosition - (this.matchStartPosition - childLocalAlignmentSeparator);
			boolean useMatchStart = !trimEnds || TrimTools.isTrimmed(sequence, childLocalAlignmentSeparator, this.matchStartPosition);
			this.startBoundary = (useMatchStart ? matchStartPosition : childLocalAlignmentSeparator);
			this.adjustedMainStart = (useMatchStart ? mainStartPosition : shiftedStart);

			// Mirrors the start case: next separator 60, match end 55 and main end 700 give end
			// boundary 60 and adjusted main end 705 when the end is widened.
			int nextChildSeparator = alignment.getChildLocalAlignmentSeparator(childIndex + 1);
			int shiftedEnd = this.mainEndPosition + (nextChildSeparator - this.matchEndPosition);
			boolean useMatchEnd = !trimEnds || TrimTools.isTrimmed(sequence, this.matchEndPosition, nextChildSeparator);
			this.endBoundary = (useMatchEnd ? matchEndPosition : nextChildSeparator);
			this.adjustedMainEnd = (useMatchEnd ? mainEndPosition : shiftedEnd);

			this.marked = false;
			this.replacement = null;
			this.flagA = false;
			this.flagB = false;
			this.flagC = false;
			this.flagD = false;
		}

		public int getIndex() {
			return index;
		}

		public int getMatchStartPositionOf() {
			return matchStartPosition;
		}

		public int getMatchStartOffsetOf() {
			return matchStartOffset;
		}

		/**
		 * Returns the start position of alignment or match depending on whether edges
		 * should be trimmed or not.
		 */
		public int getStartBoundary() {
			return startBoundary;
		}

		public int getMatchEndPositionOf() {
			return matchEndPosition;
		}

		public int getMatchEndOffsetOf() {
			return matchEndOffset;
		}

		/**
		 * Returns the end position of alignment or match depending on whether the edge
		 * should be trimmed or not.
		 */
		public int getEndBoundary() {
			return endBoundary;
		}

		public int getMainStartOf() {
			return mainStartPosition;
		}

		/**
		 * Returns the adjusted main start position depending on whether edges
		 * should be trimmed or not.
		 */
		public int getAdjustedMainStartOf() {
			return adjustedMainStart;
		}

		/**
		 * Returns the main start position if the match start offset is 0.
		 * Otherwise the position before it is returned.
		 */
		public int getLeftAdjustedMainStart() {
			return this.matchStartOffset == 0 ? this.mainStartPosition : this.mainStartPosition - 1;
		}

		/**
		 * Returns the smallest reference start position across the different main start positions.
		 */
		public int getMinMainStartOf() {
			return Math.min(getAdjustedMainStartOf(), getLeftAdjustedMainStart());
		}

		public int getMainEndOf() {
			return mainEndPosition;
		}

		/**
		 * Returns the adjusted main end position depending on whether the
		 * edge should be trimmed or not.
		 */
		public int getAdjustedMainEndOf() {
			return adjustedMainEnd;
		}

		/**
		 * Returns the main end position if the match end offset is 0.
		 * Otherwise the position after it is returned.
		 */
		public int getRightAdjustedMainEnd() {
			return this.matchEndOffset == 0 ? this.mainEndPosition : this.mainEndPosition + 1;
		}

		/**
		 * Returns the largest reference end position across the different main end positions.
		 */
		public int getMaxMainEnd() {
			return Math.max(getAdjustedMainEndOf(), getRightAdjustedMainEnd());
		}

		/**
		 * Measured on the read between match start and match end, so a match from 14 to 55 gives
		 * 41.
		 */
		public int getMatchLength() {
			return (matchEndPosition - matchStartPosition);
		}

		/**
		 * Span between adjusted main end and start, e.g. 705 - 496 gives 209.
		 */
		public int getLeftShift() {
			return getAdjustedMainEndOf() - getAdjustedMainStartOf();
		}

		/**
		 * Span from the smallest start to the largest end over the adjusted and offset-based
		 * positions.
		 */
		public int getRightShift() {
			return getMaxMainEnd() - getMinMainStartOf();
		}

		/**
		 * Returns true if alignment start and match start are
		 * different (i.e. the matchStartPosition has changed).
		 */
		public boolean hasStartChange() {
			return (matchStartPosition != startBoundary);
		}

		/**
		 * Returns the difference between matchStartPosition and a possibly trimmed start position.
		 */
		public int getStartShift() {
			return matchStartPosition - startBoundary;
		}

		/**
		 * Returns true if alignment end and match end are
		 * different (i.e. the matchEndPosition has changed).
		 */
		public boolean hasEndChange() {
			return (endBoundary != matchEndPosition);
		}

		/**
		 * Returns the difference between matchEndPosition and a possibly trimmed end position.
		 */
		public int getEndShift() {
			return endBoundary - matchEndPosition;
		}

		/**
		 * Marks the child alignment or unmarks if called with false.
		 */
		public void setMarked(boolean marked) {
			this.marked = marked;
		}

		public boolean isMarked() {
			return marked;
		}

		/**
		 * Sets the new alignment if it is effectively different from the previous one
		 * and returns true. Otherwise just leaves the alignment as is and returns false.
		 */
		public boolean setReplacement(BasicLocalAlignment replacement) {
			// A replacement equal to the original is ignored and does not clear an earlier
			// replacement.
			if (BasicLocalAlignmentTools.areEqual(original, replacement)) {
				return false;
			}
			this.replacement = replacement;
			return true;
		}

		public boolean hasReplacement() {
			return (replacement != null);
		}

		public void setFlagA(boolean flag) {
			this.flagA = flag;
		}

		public boolean isFlagA() {
			return flagA;
		}

		public void setFlagB(boolean flag) {
			this.flagB = flag;
		}

		public boolean isFlagB() {
			return flagB;
		}

		public void setFlagC(boolean flag) {
			this.flagC = flag;
		}

		public boolean isFlagC() {
			return flagC;
		}

		public void setFlagD(boolean flag) {
			this.flagD = flag;
		}

		public boolean isFlagD() {
			return flagD;
		}

		public BasicLocalAlignment getOriginal() {
			return original;
		}

		/**
		 * Replacement if set, otherwise original; used for the overlap checks and for the rebuild.
		 */
		public BasicLocalAlignment getEffective() {
			return (replacement == null ? original : replacement);
		}

		public void copyFrom(ChildAlignment other) {
			this.marked = other.marked;
			// The other state's replacement goes through moveAlignment rather than being stored
			// directly.
			this.replacement = moveAlignment(other.replacement);
			this.flagA = other.flagA;
			this.flagB = other.flagB;
			this.flagC = other.flagC;
			this.flagD = other.flagD;
		}

		/**
		 * Moves the alignment to its own main and match start positions through the factory; null
		 * stays null.
		 */
		private BasicLocalAlignment moveAlignment(BasicLocalAlignment alignment) {
			return (alignment == null ? null : clusterFactory.createMovedBasicLocalAlignment(alignment, alignment.getMainStartPosition(), alignment.getMatchStartPosition()));
		}
	}
}
