/*
 * Holds an alignment of one sequence against a main sequence as several sub alignments, each
 * separated by a skipped stretch of the main sequence. The parts are an array of child local
 * alignments plus an array of separators, each the child-sequence position where a later child
 * starts. An instance is built in one of three ways: by cutting one gapped alignment at given main
 * positions through convertToBasicLocalAlignments, by copying another instance, or by taking
 * supplied children. Serialization goes through writeReplace to a value object, and restoreState
 * rebuilds the fields from either of two value forms.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SplicedLocalAlignment;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedSplicedLocalAlignmentImplValue;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedSplicedLocalAlignmentImplValue2;

import java.io.ObjectStreamException;

final class PackedSplicedLocalAlignment extends PackedScatteredLocalAlignment implements SplicedLocalAlignment {

	PackedSplicedLocalAlignment() {
		super();
	}

	/**
	 * This constructor is for internal use. Sets up a PackedSplicedLocalAlignment by cutting the gapped alignment
	 * at the given gap positions on the main sequence.
	 */
	PackedSplicedLocalAlignment(BasicSequence sequence, int multimatchCount, int mainStart, boolean[] mainGaps, int childStart, boolean[] childGaps, int[] gapPositions, int[] gapSizes) {
		super(sequence, multimatchCount);

		// Gap arrays hold true at columns where that sequence has a residue, as the counting in
		// convertToBasicLocalAlignments shows, so the first and last columns must carry a main
		// residue.
		if (!mainGaps[0] || !mainGaps[mainGaps.length - 1])
			throw new IllegalArgumentException("Match should not start or end with gaps in the main sequence : (" + mainGaps[0] + ", " + mainGaps[mainGaps.length - 1] + ")");

		if (gapPositions == null || gapPositions.length == 0 || gapSizes == null || gapSizes.length == 0)
			throw new IllegalArgumentException("Gapsize and gaplength should not be empty");

		if (gapPositions.length != gapSizes.length)
			throw new IllegalArgumentException("Gapsize and gaplength should have same size.");

		// The gap positions go into the parameter the method reads as main-sequence positions and
		// the sizes into the one it reads as skip lengths, with no extra child offset.
		final Pair<BasicLocalAlignmentImpl[], int[]> pair = convertToBasicLocalAlignments(mainStart, mainGaps, childStart, childGaps, gapPositions, gapSizes, 0);

		// This check keeps children non-empty, which getMainStartPosition and getMainEndPosition
		// rely on when they index the first and last child.
		if (pair.left().length == 0)
			throw new IllegalArgumentException("Empty match is not allowed");

		this.children = pair.left();
		this.childSeparators = pair.right();
	}

	PackedSplicedLocalAlignment(final PackedSplicedLocalAlignment alignment) {
		// The sequence is copied through the sequence factory and each child into a new
		// BasicLocalAlignmentImpl; the container is not carried over, unlike in the realign
		// constructor.
		super(FactoryManager.getInstance().getSequenceFactory().createBasicSequence(alignment.getBasicSequence()), alignment.getMultiMatchCount());

		children = new BasicLocalAlignmentImpl[alignment.getChildLocalAlignmentCount()];
		childSeparators = new int[children.length - 1];

		for (int i = 0; i < children.length; i++)
			children[i] = new BasicLocalAlignmentImpl(alignment.getChildLocalAlignment(i));
		// Stored separator i is read from the getter at index i + 1, so the getter's numbering
		// starts at the second child.
		for (int i = 0; i < childSeparators.length; i++)
			childSeparators[i] = alignment.getChildLocalAlignmentSeparator(i + 1);

		this.readGroupIndex = alignment.readGroupIndex;
		this.flags = alignment.flags;
		this.index = alignment.index;
	}

	PackedSplicedLocalAlignment(BasicSequence sequence, int multiMatchCount, BasicLocalAlignment[] children, int[] separators) {
		super(sequence, multiMatchCount, children, separators);
	}

	PackedSplicedLocalAlignment(final PackedSplicedLocalAlignment that, BasicLocalAlignment[] children, int[] separators) {
		super(that.sequence, that.multiMatchCount);
		this.children = AlignmentTools2.copyAlignments(children);
		this.childSeparators = separators.clone();
		// The copied children are checked against the shared sequence before container and
		// metadata are taken over.
		validate(sequence, this.children, childSeparators);

		this.container = that.container;

		this.readGroupIndex = that.readGroupIndex;
		this.flags = that.flags;
		this.index = that.index;
	}

	@Override
	public MutableScatteredLocalAlignment realign(BasicLocalAlignment[] children, int[] separators) {
		return new PackedSplicedLocalAlignment(this, children, separators);
	}

	@Override
	public int getMainEndPosition() {
		return children[children.length - 1].getMainEndPosition();
	}

	@Override
	public int getMainStartPosition() {
		return children[0].getMainStartPosition();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Only children, separators, sequence, multi-match count, read group index and flags are
		// written; index and container are not, and restoreState does not set them either.
		final PackedSplicedLocalAlignmentImplValue2 impl = new PackedSplicedLocalAlignmentImplValue2();
		impl.children = children;
		impl.childSeparators = childSeparators;
		impl.sequence = sequence;
		impl.multiMatchCount = multiMatchCount;
		impl.readGroupIndex = readGroupIndex;
		impl.flags = flags;
		return impl;
	}

	@Override
	public void restoreState(Object state) {
		// The older value form carries no read group index or flags, so both are reset to zero.
		if (state instanceof PackedSplicedLocalAlignmentImplValue) {
			PackedSplicedLocalAlignmentImplValue impl = (PackedSplicedLocalAlignmentImplValue) state;
			this.children = new BasicLocalAlignmentImpl[impl.children.length];
			for (int i = 0; i < impl.children.length; i++)
				this.children[i] = (BasicLocalAlignmentImpl) impl.children[i];
			this.childSeparators = impl.childSeparators;
			this.sequence = (BasicSequence) impl.sequence;
			this.multiMatchCount = impl.multiMatchCount;
			this.readGroupIndex = 0;
			this.flags = 0;
		} else {
			// Any state that is neither value form fails here with a ClassCastException.
			final PackedSplicedLocalAlignmentImplValue2 impl = (PackedSplicedLocalAlignmentImplValue2) state;
			this.children = new BasicLocalAlignmentImpl[impl.children.length];
			for (int i = 0; i < impl.children.length; i++)
				this.children[i] = (BasicLocalAlignmentImpl) impl.children[i];
			this.childSeparators = impl.childSeparators;
			this.sequence = (BasicSequence) impl.sequence;
			this.multiMatchCount = impl.multiMatchCount;
			this.readGroupIndex = AlignmentTools2.checkReadGroupIndex(impl.readGroupIndex);
			this.flags = impl.flags;
		}
	}

	@Override
	public PackedSplicedLocalAlignment createObject() {
		return new PackedSplicedLocalAlignment(this);
	}

	@Override
	public int getEstimatedSizeInBytes() {
		return super.getEstimatedSizeInBytes();
	}

	@Override
	public String toString() {
		final StringBuffer buf = new StringBuffer();
		buf.append("PackedSplicedLocalAlignment[");
		buf.append("sequence=").append(sequence.getString());
		buf.append(", multimatch count=").append(multiMatchCount);
		buf.append(", number of children=").append(children.length);
		return buf.toString();
	}

	/**
	 * Cuts an alignment into smaller sub alignments at the given gap positions on the main sequence.
	 * Each gap skips the given number of positions on the main sequence before the next sub alignment starts.
	 * The output is the array of sub alignments as well as, for each sub alignment after the first, its offset on the child sequence.
	 */
	static Pair<BasicLocalAlignmentImpl[], int[]> convertToBasicLocalAlignments(final int mainStart, final boolean[] mainGaps, final int childStart, final boolean[] childGaps, final int[] gapSizes, final int[] gapLengths, final int startExtraOffset) {
		// Without gaps the whole alignment becomes a single child and there are no separators.
		if (gapSizes == null || gapSizes.length == 0)
			return Pair.of(new BasicLocalAlignmentImpl[]{new BasicLocalAlignmentImpl(mainStart, mainGaps, childStart + startExtraOffset, childGaps)}, new int[0]);

		BasicLocalAlignmentImpl[] subAlignments = new BasicLocalAlignmentImpl[gapSizes.length + 1];
		int[] separators = new int[gapSizes.length];

		// A negative main start is clamped to 0 for the first sub alignment; later ones start at
		// gap position plus gap size.
		int mainPos = mainStart < 0 ? 0 : mainStart;
		int childPos = childStart;
		int mainPos2 = 0;

		int subAlignPos = 0;
		int childOffset = 0;
		int knownGaplength = 0;

		// The loop runs once more than there are gaps; that last pass uses Integer.MAX_VALUE as
		// its gap position, so it takes every remaining column.
		for (int i = 0, l = gapSizes.length; i <= l; i++) {
			int gapPos = i < l ? gapSizes[i] : Integer.MAX_VALUE;
			int gapSize = i < l ? gapLengths[i] : 0;
			if (gapSize < 0)
				throw new IllegalArgumentException("Gapsize cannot be negative.");

			// Process sub alignment until the position of the gap is reached on the main sequence.
			int end = mainPos2;
			// Columns are taken until the main residue count reaches the gap position. Example:
			// mainStart 10, every column a residue, gap position 13 gives end 3, so three columns
			// covering main positions 10 to 12.
			for (int mpos = mainPos; mpos < gapPos && end < mainGaps.length; end++) {
				if (mainGaps[end])
					mpos++;
			}

			// Count the child residues covered by the sub alignment.
			final int offset = childOffset;
			for (int j = mainPos2; j < end; j++) {
				if (childGaps[j])
					childOffset++;
			}
			// childPos is childStart only on the first pass, so after this line childOffset is the
			// absolute child position just past this sub alignment.
			childOffset += childPos;

			final int subAlignLength = end - mainPos2;
			// A gap position at or before the current main position takes no columns, and that
			// empty piece is dropped.
			if (subAlignLength > 0) {
				final boolean[] mainGapsLocal = new boolean[subAlignLength];
				final boolean[] childGapsLocal = new boolean[subAlignLength];
				System.arraycopy(mainGaps, mainPos2, mainGapsLocal, 0, mainGapsLocal.length);
				System.arraycopy(childGaps, mainPos2, childGapsLocal, 0, childGapsLocal.length);
				BasicLocalAlignmentImpl impl = new BasicLocalAlignmentImpl(mainPos, mainGapsLocal, childPos + offset + startExtraOffset, childGapsLocal);
				subAlignments[subAlignPos] = impl;
				if (subAlignPos > 0)
					separators[subAlignPos - 1] = offset + startExtraOffset;
				subAlignPos++;
			}

			// The next sub alignment starts after the gap.
			mainPos = gapPos + gapSize;
			childPos = 0;
			mainPos2 = end;
		}
		// When pieces were dropped, both arrays are trimmed to the number of sub alignments
		// actually built.
		if (subAlignPos < subAlignments.length) {
			final BasicLocalAlignmentImpl[] nsubAlignments = new BasicLocalAlignmentImpl[subAlignPos];
			System.arraycopy(subAlignments, 0, nsubAlignments, 0, subAlignPos);
			subAlignments = nsubAlignments;
			int separatorcnt = subAlignPos - 1;
			final int[] nseparators = new int[separatorcnt];
			if (subAlignPos > 1) {
				System.arraycopy(separators, 0, nseparators, 0, separatorcnt);
				separators = nseparators;
			} else {
				separators = new int[0];
			}
		}
		if (subAlignments.length != separators.length + 1) {
			throw new IllegalStateException();
		}
		return Pair.of(subAlignments, separators);
	}
}
