/*
 * Leaf node of depth 1 with no result; its cursor counts the matches and deletions where
 * getRemainingAlignmentsAtPosition is 1. isTerminal stops the position when that count is outside
 * the range minCount to maxCount. A maxCount of -1 removes the upper bound. For example, with
 * minCount 2 and maxCount 10, counts 1 and 11 stop the position and 5 lets it go on.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

public class UniqueAlignmentIterator implements VariantIteratorNode {

	private int minCount;
	private int maxCount;
	
	public UniqueAlignmentIterator(int minCount, int maxCount) {
		this.minCount = minCount;
		this.maxCount = maxCount;
	}

	@Override
	public void setDepth(int depth) {
	}

	@Override
	public VariantIteratorNode getParent() {
		return new UniqueAlignmentIterator(minCount, maxCount);
	}

	@Override
	public int getDepth() {
		return 1;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public PositionCursor getState() {
		return new UniqueAlignmentHandler();
	}

	public class UniqueAlignmentHandler implements PositionCursor {

		private int count;

		public UniqueAlignmentHandler() {

		}

		@Override
		public void init(int start, int direction, int depth, byte startSymbol) {
			// The count restarts for each new start position.
			count = 0;
		}

		@Override
		public void handleMatch(PositionInfo info, int allele) {
			if (info.getRemainingAlignmentsAtPosition() == 1) {
				count++;
			}
		}

		@Override
		public void handleDelete(PositionInfo info, int allele) {
			if (info.getRemainingAlignmentsAtPosition() == 1) {
				count++;
			}
		}

		@Override
		public void done(int leftAfterAll) {
		}

		@Override
		public boolean isTerminal() {
			// With maxCount of -1 only the lower bound applies.
			if (maxCount != -1 && count > maxCount) {
				return true;
			}
			if (count < minCount) {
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
