/*
 * Sets alternative symbol 2 to -2 where the remaining alignment count at a position is not exactly
 * one, and to 4 where it is one but the position conflicts; other positions stay untouched.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

public class UniqueAlignmentFilter implements ListenerChain {

	@Override
	public ListenerChain getNext() {
		return this;
	}

	@Override
	public PositionSink getSink() {
		return new UniquePositionFilter();
	}

	private static class UniquePositionFilter implements PositionSink {
		@Override
		public void init(int a, int blockStart, int blockEnd, byte c) {
		}

		@Override
		public void onPosition(PositionInfo pi) {
			if (pi.getRemainingAlignmentsAtPosition() != 1) {
				pi.setAlternativeSymbol2((byte)-2);
			} else if (pi.isConflict()) {
				pi.setAlternativeSymbol2((byte)4);
			}
		}
	}

}
