/*
 * Filter node of depth 1 with no result of its own; its cursor stops a position whose forward and
 * reverse support is unbalanced. The cursor counts an alignment on its strand only when
 * getRemainingAlignmentsAtPosition is 1. isTerminal stops the position when nothing was counted,
 * when either strand is below minCount, or when either strand's share is below minFraction. For
 * example, 3 forward and 9 reverse with minFraction 0.25 gives 3/12 = 0.25 and passes.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

public class StrandBalanceIterator implements VariantIteratorNode {

	private double minFraction;
	private int minCount;
	private double adjustedMinFraction;

	public StrandBalanceIterator(double minFraction, int minCount) {
		this.minFraction = minFraction;
		// The raw fraction is kept so that getParent can rebuild the node without subtracting the
		// 1e-9 slack twice.
		this.adjustedMinFraction = minFraction - 1e-9;
		this.minCount = minCount;
	}

	@Override
	public void setDepth(int depth) {
	}

	@Override
	public VariantIteratorNode getParent() {
		return new StrandBalanceIterator(minFraction, minCount);
	}

	@Override
	public int getDepth() {
		return 1;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public PositionCursor getState() {
		return new StrandBalanceHandler();
	}

	public class StrandBalanceHandler implements PositionCursor {

		private int forwardCount;
		private int reverseCount;

		public StrandBalanceHandler() {

		}

		@Override
		public void init(int start, int direction, int depth, byte startSymbol) {
			// Counts restart for each new start position.
			forwardCount = 0;
			reverseCount = 0;
		}

		@Override
		public void handleMatch(PositionInfo info, int allele) {
			countStrand(info);
		}

		private void countStrand(PositionInfo info) {
			if (info.getRemainingAlignmentsAtPosition() == 1) {
				if (info.isReverse()) {
					reverseCount++;
				} else {
					forwardCount++;
				}
			}
		}

		@Override
		public void handleDelete(PositionInfo info, int allele) {
			countStrand(info);
		}

		@Override
		public void done(int leftAfterAll) {
		}

		@Override
		public boolean isTerminal() {
			// With both counts at zero the share tests below would divide 0 by 0, so this case is
			// stopped first.
			if (forwardCount == 0 && reverseCount == 0) {
				return true;
			}
			if (forwardCount < minCount) {
				return true;
			}
			if (reverseCount < minCount) {
				return true;
			}
			if (forwardCount / (double) (forwardCount + reverseCount) < adjustedMinFraction) {
				return true;
			}
			if (reverseCount / (double) (forwardCount + reverseCount) < adjustedMinFraction) {
				return true;
			}
			return false;
		}

		@Override
		public int getAlleleIndex() {
			return getDepth();
		}

	}

	@Override
	public void reset(int windowStart, int windowEnd, boolean excludeWindowEnd) {

	}

	@Override
	public IteratorResult getResult() {
		return null;
	}

}
