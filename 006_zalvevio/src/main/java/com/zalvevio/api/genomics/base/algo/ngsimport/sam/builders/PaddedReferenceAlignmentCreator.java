/*
 * Builds local alignments of one SAM read against a padded reference whose gap columns are given
 * as sorted positions. The CIGAR is walked twice with the same position-tracking callback. The
 * first pass counts residues per child alignment into lengthOfChildren. The second pass fills
 * per-column main/match flags into arrays of those sizes and turns each child into a
 * BasicLocalAlignment. A large deletion closes the current child, so one record can yield several
 * children in the caller's arrays.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;

import htsjdk.samtools.SAMRecord;

import java.util.Arrays;

public final class PaddedReferenceAlignmentCreator {
	
	private final int[] gaps;
	private final int[] childSeparators;
	private final int[] lengthOfChildren;
	private final BasicLocalAlignment[] alignment;
	private final SAMRecord record;

	public PaddedReferenceAlignmentCreator(SAMRecord record,
												 int[] gaps,
												 int[] lengthOfChildren,
												 int[] childSeparators,
												 BasicLocalAlignment[] alignment) {
		this.record = record;
		this.gaps = gaps;
		this.lengthOfChildren = lengthOfChildren;
		this.childSeparators = childSeparators;
		this.alignment = alignment;
	}
	
	/**
	 * alignPos is a 0-based padded-reference column, nextGapIndex the first gap at or after it,
	 * and mainStart the unpadded start, which is alignPos minus the gaps before it.
	 */
	private abstract class AlignmentAndOffset extends SamTools.CigarCallBackAdapter {
		private int alignPos;
		private int nextGapIndex;
		private int mainStart;
		private int prefixedGaps;
		
		AlignmentAndOffset(int alignPos) {
			updateFieldsBasedOnAlignPos(alignPos);
		}
		
		private void updateFieldsBasedOnAlignPos(int alignPos) {
			this.alignPos = alignPos;
			DoubleInt findNextGapIndex = findNextGapIndex(alignPos);
			nextGapIndex = findNextGapIndex.n1;
			mainStart = alignPos - nextGapIndex;
			prefixedGaps = findNextGapIndex.n2;
		}

		/**
		 * Gap columns directly before the start are first emitted as non-main, non-match. After
		 * that, each matched column is non-main when it is a gap column, since the reference has
		 * no residue there.
		 */
		public final void matches(int count) {
			while (0 < prefixedGaps--) {
				mainMatch(false, false);
			}
			for (int i = 0; i < count; i++) {
				if (nextGapIndex != gaps.length && gaps[nextGapIndex] == alignPos) {
					mainMatch(false, true);
					nextGapIndex++;
				} else {
					mainMatch(true, true);
				}
				alignPos++;
			}
		}

		abstract void mainMatch(boolean main, boolean match);

		public final void padding(int count) {
			throw new IllegalArgumentException("Cannot use padding against a padded reference");
		}

		public final void largeDeletion(int count) {
			finishAlignment(mainStart);
			updateFieldsBasedOnAlignPos(alignPos + count);
		}

		public final void insertions(int count) {
			throw new IllegalArgumentException("Cannot use insertions against a padded reference");
		}

		/**
		 * Deleted columns are never match; they are main unless they fall on a gap column.
		 */
		public final void deletions(int count) {
			for (int i = 0; i < count; i++) {
				if (nextGapIndex != gaps.length && gaps[nextGapIndex] == alignPos) {
					mainMatch(false, false);
					nextGapIndex++;
				} else {
					mainMatch(true, false);
				}
				alignPos++;
			}
		}

		public final void finish() {
			finishAlignment(mainStart);
		}

		abstract void finishAlignment(int mainStart);
	}

	public void createAlignments() {
		SamTools.interpretCigar(record.getCigar(), new AlignmentAndOffset(record.getAlignmentStart() - 1) {
			int child;

			void mainMatch(boolean main, boolean match) {
				lengthOfChildren[child]++;
			}

			void finishAlignment(int mainStart) {
				child++;
			}
		});
		SamTools.interpretCigar(record.getCigar(), new AlignmentAndOffset(record.getAlignmentStart() - 1) {
			int child;

			int index = 0;

			// Sized from the first pass; these field initialisers run after the superclass
			// constructor, while child is still 0.
			boolean[] mainResidues = new boolean[lengthOfChildren[child]];

			boolean[] matchResidues = new boolean[lengthOfChildren[child]];

			private int matchStart;

			void mainMatch(boolean main, boolean match) {
				mainResidues[index] = main;
				matchResidues[index] = match;
				index++;
			}

			public void startInsertions(int count) {
				matchStart = count;
			}

			void finishAlignment(int mainStart) {
				alignment[child] = SamTools.createBasicLocalAlignment(mainStart, mainResidues, matchStart, matchResidues);
				if (alignment[child] != null) {
					if (child > 0) {
						childSeparators[child - 1] = alignment[child].getMatchStartPosition();
					}
					// The next child's match start follows this child's matched residues. If no
					// alignment was built, the match flags alone advance it, e.g. flags
					// true,false,true add 2.
					matchStart = alignment[child].getMatchStartPosition() + alignment[child].getMatchResidueCount();
				} else {
					for (final boolean b : matchResidues) {
						if (b) {
							matchStart++;
						}
					}
				}
				// The last child keeps its arrays, so the pass never reads past the end of
				// lengthOfChildren.
				if (child < lengthOfChildren.length - 1) {
					child++;
					mainResidues = new boolean[lengthOfChildren[child]];
					matchResidues = new boolean[lengthOfChildren[child]];
					index = 0;
				}
			}
		});
	}
	
	
	/**
	 * Returns the index of the first gap at or after alignPos, and how many gaps directly precede
	 * it in an unbroken run. With gaps {3,4,5} and alignPos 5, the search hits index 2, walks back
	 * over 4 and 3, and yields (2, 2), so mainStart is 3. With gaps {2,7} and alignPos 5, the
	 * insertion point gives (1, 0) and mainStart is 4.
	 */
	private DoubleInt findNextGapIndex(int alignPos) {
		int nextGapIndex;
		int binarySearch = Arrays.binarySearch(gaps, alignPos);
		if (0 <= binarySearch) {
			nextGapIndex = binarySearch;
			// count the run of consecutive gaps ending at alignPos
			while (0 < binarySearch && gaps[binarySearch - 1] == alignPos - (nextGapIndex - binarySearch) - 1) {
				binarySearch--;
			}
			return new DoubleInt(nextGapIndex, nextGapIndex - binarySearch);
		} else {
			return new DoubleInt(~binarySearch, 0);
		}
	}
}
