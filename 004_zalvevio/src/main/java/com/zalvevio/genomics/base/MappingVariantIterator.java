/*
 * Collects mapping variants from precomputed sites, one list of sites and one output list per
 * round, and setDepth picks which pair is active. Call reset before use: it sets the window and
 * the round counters and creates the results list. Each cursor from getState finds the site at its
 * start position, feeds base pairs into that site, and in done adds the site's variants that pass
 * minCount and minFrequency to results. Per-allele slots hold the site an alignment is writing to;
 * its flag is written when the site changes, when done is called or when acceptAlignment is
 * called. VariantResult.allDone copies the results into the active round's variant list.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.variation.iterator.AlignmentInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.DelayPositionHandler;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.RequirementInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MappingVariantIterator implements AlignmentRequirementHandler {

	/**
	 * Indexed by round; each entry must be sorted so that the binary search in init can find the
	 * last site at or before a position.
	 */
	private List<MappedSite>[] roundLists;
	private List<MappedSite> currentList;
	/**
	 * Indexed by allele: the site the current alignment last wrote to, or null when no flag is
	 * pending.
	 */
	private MappedSite[] currentBlocks;
	private int[] blockCounts;
	/**
	 * Strand and alignment ends saved by the most recent assignBlock; all alleles share them when
	 * a pending flag is written.
	 */
	private int alignStart;
	private int alignEnd;
	private boolean reverse;
	private List<MappingVariant>[] variantsByRound;
	private List<MappingVariant> currentVariants;
	private List<MappingVariant> results;
	private int minCount;
	private double minFrequency;
	private int windowStart;
	private int windowEnd;
	private boolean excludeWindowEnd;
	private int positionCount;
	/**
	 * Counts rejected alignments per allele, starting from -1 after reset; the value is copied
	 * into blockCounts when a site is assigned.
	 */
	private int[] roundCounter;

	public MappingVariantIterator(List<MappedSite>[] roundLists,
			List<MappingVariant>[] variantsByRound, int minCount,
			double minFrequency, int positionCount) {
		this.roundLists = roundLists;
		this.variantsByRound = variantsByRound;
		this.minCount = minCount;
		this.minFrequency = minFrequency;
		this.positionCount = positionCount;
		// Per-allele arrays are sized by positionCount, which getDepth returns.
		currentBlocks = new MappedSite[getDepth()];
		blockCounts = new int[getDepth()];
		roundCounter = new int[getDepth()];
	}

	@Override
	public VariantIteratorNode getParent() {
		// Returns a new iterator over the same arrays, but with its own per-allele state and no
		// window or results until reset is called.
		return new MappingVariantIterator(roundLists, variantsByRound, minCount, minFrequency, positionCount);
	}

	@Override
	public int getDepth() {
		return positionCount;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public void setDepth(int depth) {
		currentList = roundLists[depth];
		currentVariants = variantsByRound[depth];
	}

	@Override
	public PositionCursor getState() {
		return new VariantPositionHandler();
	}

	private class VariantPositionHandler implements PositionCursor,
			DelayPositionHandler {

		private MappedSite block;

		private int startPosition;
		private int direction;

		@Override
		public void init(int start, int direction, int depth, byte startSymbol) {
			this.startPosition = start;
			this.direction = direction;
			// A non-negative index is an exact hit. Otherwise the search returns -(insertion
			// point) - 1, so -index - 2 is the entry just before the insertion point. For example,
			// insertion point 3 gives -4 and then 2. Insertion point 0 gives -1, so no site is
			// chosen.
			int index = Collections.binarySearch(currentList,
					Integer.valueOf(start));
			block = null;
			if (index >= 0) {
				block = currentList.get(index);
			} else {
				index = -index - 2;
				if (index >= 0) {
					block = currentList.get(index);
				}
			}
			if (block != null) {
				// Going backward, start must lie strictly before getEnd3; going forward, start may
				// equal it.
				if (direction == -1) {
					if (start >= block.getEnd3()) {
						block = null;
					}
				} else {
					if (start > block.getEnd3()) {
						block = null;
					}
				}
			}
			if (block != null) {
				// Sites reaching outside the current window are marked incomplete
				if (block.getEnd3() > windowEnd
						|| block.getEnd3() == windowEnd
						&& excludeWindowEnd
						|| block.getStart3() < windowStart) {
					// The flag is set on the shared site object, so every later cursor that finds
					// this site skips it in accumulate and done.
					block.setComplete(false);
				} else if (!block.covers(start, direction)) {
					block = null;
				}
			}
		}

		public void accumulate(PositionInfo info, int allele) {
			// Only complete sites collect data; incomplete ones are skipped entirely.
			if (block != null && block.isComplete()) {
				// A new site for this allele first writes the flag still pending for the previous
				// one, using the strand and ends saved at that time.
				if (block != currentBlocks[allele]) {
					if (currentBlocks[allele] != null) {
						currentBlocks[allele].recordFlag(reverse, alignStart,
								alignEnd, blockCounts[allele]);
					}
					assignBlock(info, allele);
					// Integer division maps the read position to bins 0 to 4 when the position is
					// below the read length; position 37 of 100 gives 185/100 = 1.
					int bin = 5 * (info.getReadPosition() * 1) / info.getReadLength();
					block.beginRead(startPosition, direction, bin);
				}
			} else {
				return;
			}
			byte b2, b3;
			b2 = info.getAlternativeSymbol2();
			if (info.isConflict()) {
				// A conflicting position is recorded with symbol 4 in place of the first
				// alternative symbol.
				b3 = 4;
			} else {
				b3 = info.getAlternativeSymbol1();
			}
			block.recordPair(b2, b3, info.getQuality(), direction);
		}

		private void assignBlock(PositionInfo info, int allele) {
			currentBlocks[allele] = block;
			if (!block.isComplete()) {
				currentBlocks[allele] = null;
			}
			blockCounts[allele] = roundCounter[allele];
			reverse = info.isReverse();
			alignStart = info.getAlignmentStartPosition();
			alignEnd = info.getAlignmentEndPosition();
			// For reverse reads the two ends are swapped, so alignStart holds the alignment end
			// position.
			if (info.isReverse()) {
				int tmp = alignStart;
				alignStart = alignEnd;
				alignEnd = tmp;
			}
		}

		@Override
		public void handleMatch(PositionInfo info, int allele) {
			accumulate(info, allele);
		}

		@Override
		public void handleDelete(PositionInfo info, int allele) {
			accumulate(info, allele);
		}

		@Override
		public void done(int leftAfterAll) {
			// The pending flag for this allele is written and then cleared, so it is never written
			// twice.
			if (currentBlocks[leftAfterAll] != null) {
				currentBlocks[leftAfterAll].recordFlag(reverse, alignStart,
						alignEnd, blockCounts[leftAfterAll]);
				currentBlocks[leftAfterAll] = null;
			}
			if (block != null && block.isComplete()
					&& block.isRecorded(startPosition, direction)
					&& leftAfterAll == getAlleleIndex() - 1) {
				for (MappingVariant v : block.getVariants()) {
					if (v.getCount().intValue() >= minCount
							&& v.getFrequency() >= minFrequency) {
						results.add(v);
					}
				}
			}
		}

		@Override
		public int getAlleleIndex() {
			return getDepth();
		}

		@Override
		public boolean isTerminal() {
			return false;
		}

		@Override
		public boolean isReadyForRound(int round) {
			if (block != null && block.isComplete()) {
				// A complete site holds the cursor to rounds up to its size; without a complete
				// site every round is allowed.
				return round <= block.size();
			} else {
				return true;
			}
		}

	}

	@Override
	public void acceptAlignment(AlignmentInfo info, int allele) {
		// Writes and clears this allele's pending flag, the same as done does.
		if (currentBlocks[allele] != null) {
			currentBlocks[allele].recordFlag(reverse, alignStart, alignEnd, blockCounts[allele]);
			currentBlocks[allele] = null;
		}
	}

	@Override
	public void rejectAlignment(AlignmentInfo info, int allele) {
		roundCounter[allele]++;
	}

	public class VariantResult implements IteratorResult {

		private List<MappingVariant> variants;

		public VariantResult(List<MappingVariant> variants) {
			this.variants = variants;
		}

		@Override
		public void allDone() {
			// Appends to the variant list of the round chosen by the most recent setDepth.
			currentVariants.addAll(variants);
		}
	}

	@Override
	public RequirementInfo getLeftRequirement() {
		return RequirementInfo.REQUIRED_FIRST_TIME;
	}

	@Override
	public RequirementInfo getRightRequirement() {
		return RequirementInfo.REQUIRED_FIRST_TIME;
	}

	@Override
	public void reset(int windowStart, int windowEnd, boolean excludeWindowEnd) {
		this.windowStart = windowStart;
		this.windowEnd = windowEnd;
		this.excludeWindowEnd = excludeWindowEnd;
		// Counters restart at -1, so the first rejectAlignment for an allele brings its counter to
		// 0.
		for (int i = 0; i < roundCounter.length; i++) {
			roundCounter[i] = -1;
		}
		results = new ArrayList<MappingVariant>();
	}

	@Override
	public IteratorResult getResult() {
		return new VariantResult(results);
	}

}
