/*
 * Presents a sequence that lies in an alignment as several ordered children as one continuous
 * basic sequence, passing nearly every query to a SingleIndexer. The forceGathering factories wrap
 * only when there is more than one child and each child starts at or after the previous one's end;
 * otherwise they return a DefaultBasicIndexer on child 0. Position lookups scan the children in
 * order to find the child that owns an alignment column.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * <b>A BasicIndexer wrapping a SingleIndexer or MultiIndexer.</b>
 * Used to gather discontinuous sequences into a continuous one.
 */
public final class GatheringIndexer implements BasicIndexer {


	/**
	 * A single child needs no gathering, and unordered children fall back to child 0 alone, so the
	 * order check is made before the constructor repeats it.
	 */
	public static BasicIndexer forceGathering(MultiIndexer multiIndexer, SequenceLocator sequenceLocator) {
		if (multiIndexer.getSequenceChildCount(sequenceLocator) == 1)
			return new DefaultBasicIndexer(multiIndexer, sequenceLocator, 0);
		if (hasOrderedChildren(multiIndexer, sequenceLocator))
			return new GatheringIndexer(multiIndexer, sequenceLocator);
		return new DefaultBasicIndexer(multiIndexer, sequenceLocator, 0);
	}

	public static BasicIndexer forceGathering(SingleIndexer singleIndexer) {
		if (singleIndexer.getSequenceChildCount() == 1)
			return new DefaultBasicIndexer(singleIndexer, 0);
		if (hasOrderedChildren(singleIndexer))
			return new GatheringIndexer(singleIndexer);
		return new DefaultBasicIndexer(singleIndexer, 0);
	}

	private final SingleIndexer singleIndexer;

	@Override
	public boolean isCircular() {
		return this.singleIndexer.isCircular();
	}

	/**
	 * Children count as ordered when each starts at or after the previous one's end, so touching
	 * children such as [0,5) and [5,9) pass. With zero children the loop is skipped and the result
	 * is true.
	 */
	public static boolean hasOrderedChildren(MultiIndexer multiIndexer, SequenceLocator sequenceLocator) {
		int childCount = multiIndexer.getSequenceChildCount(sequenceLocator);
		if (childCount == 1)
			return true;
		int prevEnd = Integer.MIN_VALUE;
		for (int i = 0; i < childCount; i++) {
			if (multiIndexer.getSequenceStart(sequenceLocator, i) < prevEnd)
				return false;
			prevEnd = multiIndexer.getSequenceEnd(sequenceLocator, i);
		}
		return true;
	}

	/**
	 * Same rule, applied through a SingleIndexer.
	 */
	public static boolean hasOrderedChildren(SingleIndexer singleIndexer) {
		int childCount = singleIndexer.getSequenceChildCount();
		if (childCount == 1)
			return true;
		int prevEnd = Integer.MIN_VALUE;
		for (int i = 0; i < childCount; i++) {
			if (singleIndexer.getSequenceStart(i) < prevEnd)
				return false;
			prevEnd = singleIndexer.getSequenceEnd(i);
		}
		return true;
	}



	private final int childCount;

	public GatheringIndexer(SingleIndexer singleIndexer) {
		// Rejecting unordered children keeps the in-order child scan in getSequencePosition valid.
		if (!hasOrderedChildren(singleIndexer))
			throw new IllegalArgumentException("Out-of-main-order children");
		this.singleIndexer = singleIndexer;
		this.childCount = singleIndexer.getSequenceChildCount();
	}

	public GatheringIndexer(MultiIndexer multiIndexer, SequenceLocator sequenceLocator) {
		this(new DefaultSingleIndexer(multiIndexer, sequenceLocator));
	}

	@Override
	public GatheringIndexer getConcurrentInstance() {
		SingleIndexer newSingleIndexer = this.singleIndexer.getConcurrentInstance();
		// Returns itself when the delegate hands back the same instance, so no new wrapper is
		// built.
		return this.singleIndexer == newSingleIndexer ? this : new GatheringIndexer(newSingleIndexer);
	}

	@Override
	public int getAlignmentPosition(int sequencePosition, boolean isFirst) {
		return this.singleIndexer.getAlignmentPosition(sequencePosition, isFirst);
	}

	@Override
	public BasicSequence getBasicSequence() {
		return this.singleIndexer.getBasicSequence();
	}

	@Override
	public int getChildStart() {
		return 0;
	}

	/**
	 * The end is the basic sequence length, so the gathered children read as one child starting at
	 * 0.
	 */
	@Override
	public int getChildEnd() {
		return this.singleIndexer.getBasicSequence().getLength();
	}

	@Override
	public int getLength() {
		return this.singleIndexer.getLength();
	}

	@Override
	public Region getSelection() {
		return this.singleIndexer.getSelection();
	}

	@Override
	public Sequence getSequence() {
		return this.singleIndexer.getSequence();
	}

	@Override
	public int getSequenceEnd() {
		return this.singleIndexer.getSequenceEnd();
	}

	@Override
	public int getSequencePosition(int alignmentPosition) {
		if (this.childCount == 1)
			return this.singleIndexer.getSequencePosition(0, alignmentPosition);
		// A column before child i's start lies in the gap before it and returns ~ of that child's
		// separator value, and a column inside child i maps through it. With children [0,5) and
		// [8,12), column 6 returns ~ of child 1's separator. Columns past the last child go to the
		// last child.
		for (int i = 0; i < this.childCount; i++) {
			int start = this.singleIndexer.getSequenceStart(i);
			int end = this.singleIndexer.getSequenceEnd(i);
			if (alignmentPosition < start)
				return ~this.singleIndexer.getSequenceChildSeparator(i);
			if (alignmentPosition < end)
				return this.singleIndexer.getSequencePosition(i, alignmentPosition);
		}
		return this.singleIndexer.getSequencePosition(this.childCount - 1, alignmentPosition);
	}

	@Override
	public int getSequenceStart() {
		return this.singleIndexer.getSequenceStart();
	}

	@Override
	public int getStep() {
		return this.singleIndexer.getStep();
	}

	@Override
	public boolean isCovering(int alignmentPosition) {
		// Uses the overall start and end, so columns in gaps between children still count as
		// covered.
		return this.singleIndexer.getSequenceStart() <= alignmentPosition && alignmentPosition < this.singleIndexer.getSequenceEnd();
	}

	@Override
	public boolean knowsAlignmentPositions() {
		return this.singleIndexer.knowsAlignmentPositions();
	}

}
