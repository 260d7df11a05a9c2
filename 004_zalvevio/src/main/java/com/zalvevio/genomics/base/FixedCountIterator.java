/*
 * Supplies a VariantIteratorNode whose cursors ignore every event; the count given to the
 * constructor is reported both as the node's depth and as each cursor's allele index, setDepth has
 * no effect, getResult yields null and getParent returns the same instance.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

public class FixedCountIterator implements VariantIteratorNode {
	private int count;
	
	public FixedCountIterator(int c) {
		count = c;
	}

	@Override
	public int getDepth() {
		return count;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public void setDepth(int d) {
		//ignored
	}

	@Override
	public PositionCursor getState() {
		return new ConstantCountHandler();
	}

	private class ConstantCountHandler implements PositionCursor {

		@Override
		public void init(int sh0, int sh1, int fh, byte fs) {
		}

		@Override
		public void handleMatch(PositionInfo info, int st) {
		}

		@Override
		public void handleDelete(PositionInfo info, int st) {
		}

		@Override
		public void done(int st) {
		}

		@Override
		public int getAlleleIndex() {
			// Reads the enclosing node's count, so every cursor from one node reports the same
			// value.
			return getDepth();
		}

		@Override
		public boolean isTerminal() {
			return false;
		}
		
	}

	@Override
	public void reset(int fh0, int fh1, boolean needAlignments) {
	}

	@Override
	public IteratorResult getResult() {
		return null;
	}

	@Override
	public VariantIteratorNode getParent() {
		return this;
	}
}
