/*
 * Builds state filters that, in columns whose main symbol is -1, decide per base whether reads
 * carrying that base get it reset to -1. The decision depends on how runs of identical symbols
 * around the read position line up with the cyclic base order seqOrder. handleMatch and
 * handleDelete gather counts through couldBeFalse, done turns them into per-base shouldApply
 * flags, and filterInfo then rewrites the alternative symbol of qualifying reads. The factory
 * holds only configuration, so createCopy returns the same instance, and each created filter keeps
 * its own counts.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.PositionFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.StatePositionFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.StatePositionFilterFactory;

public class SecondaryPyroPositionFilterFactory implements StatePositionFilterFactory {

	private int minLength;

	private byte[] seqOrder;

	private byte[] revSeqOrder;

	private double minFrequency;

	public SecondaryPyroPositionFilterFactory(int minLength, byte[] seqOrder, double minFrequency) {
		this.minLength = minLength;
		this.seqOrder = seqOrder;
		this.minFrequency = minFrequency;
		// revSeqOrder inverts seqOrder: seqOrder {3,0,2,1} gives revSeqOrder {1,3,2,0}. seqOrder
		// entries must be 0 to 3 or the assignment throws.
		revSeqOrder = new byte[4];
		for (byte i = 0; i < seqOrder.length; i++) {
			revSeqOrder[seqOrder[i]] = i;
		}
	}
	
	@Override
	public PositionFilterFactory createCopy() {
		return this;
	}

	@Override
	public int getRoundCount() {
		return 1;
	}

	@Override
	public StatePositionFilter createPositionFilter() {
		return new SecondaryPyroPositionFilter();
	}

	private class SecondaryPyroPositionFilter implements StatePositionFilter {

		private int[] realCounts = new int[4];

		private int[] couldBeFalseCounts = new int[4];

		private int mainSymbol;

		/**
		 * Not reset in init; it holds the flags from the most recent done call.
		 */
		private boolean[] shouldApply = new boolean[4];

		public SecondaryPyroPositionFilter() {
		}

		@Override
		public void init(int position, int subPosition, int maxInsert, byte mainSymbol) {
			this.mainSymbol = mainSymbol;
			for (int i = 0; i < realCounts.length; i++) {
				realCounts[i] = 0;
				couldBeFalseCounts[i] = 0;
			}
		}

		@Override
		public void filterInfo(PositionInfo info) {

			byte symbol = info.getAlternativeSymbol2();

			// Only columns with main symbol -1 and read symbols 0 to 3 are candidates.
			if (mainSymbol != -1 || symbol < 0 || symbol > 3) {
				return;
			}

			if (!shouldApply[symbol]) {
				return;
			}

			if (couldBeFalse(info, symbol)) {
				info.setAlternativeSymbol12((byte) -1);
			}

		}

		/**
		 * Walks the read backwards from just before the read position, going once round seqOrder
		 * in reverse and counting each run of seqOrder[p]. When the cycle is back at the queried
		 * base's order, it returns whether that last run has at least minLength symbols.
		 */
		private boolean couldBeFalse(PositionInfo info, byte symbol) {
			symbol = info.getReadOrientedSymbol(symbol);
			int pos = info.getReadPosition();
			byte[] readSymbols = info.getReadSymbols();
			boolean isFirst = true;
			byte afterSym = -1;
			if (info.isReverse()) {
				// The position is mirrored to index readSymbols in stored order, and shifted one
				// further when getSymbol is -1.
				pos = readSymbols.length - pos - 1;
				if (info.getSymbol() == -1) {
					pos++;
				}
			}
			// p skips the run of the queried symbol to find the following symbol; afterSym stays
			// -1 when the run reaches the end of the read.
			int p = pos + 1;
			pos--;
			while (p < readSymbols.length && readSymbols[p] == symbol) {
				p++;
			}
			if (p < readSymbols.length) {
				afterSym = readSymbols[p];
			}
			int order = revSeqOrder[symbol];

			p = order;
			while (true) {
				int l = 0;
				while (pos >= 0 && readSymbols[pos] == seqOrder[p]) {
					pos--;
					l++;
				}
				// On the first pass, with both neighbours present, the queried order must lie
				// cyclically between the preceding and following orders. Example: order 2, before
				// 3, after 1 shift to -1 and -3, after then becomes 1, and 2 > 1 returns false.
				if (isFirst && pos >= 0 && afterSym != -1) {
					// Symbol 4 on either side rejects the read.
					if (readSymbols[pos] == 4 || afterSym == 4) {
						return false;
					}
					int beforeOrder = revSeqOrder[readSymbols[pos]];
					int afterOrder = revSeqOrder[afterSym];
					if (beforeOrder > order) {
						beforeOrder = beforeOrder - revSeqOrder.length;
						afterOrder = afterOrder - revSeqOrder.length;
					}
					if (afterOrder < beforeOrder) {
						afterOrder = afterOrder + revSeqOrder.length;
					}
					if (order > afterOrder) {
						return false;
					}
				}
				if (p == order && !isFirst) {
					return l >= minLength;
				}
				isFirst = false;
				p--;
				if (p < 0) {
					p = p + seqOrder.length;
				}
			}
		}

		private void handle(PositionInfo info) {

			byte symbol = info.getAlternativeSymbol2();

			if (mainSymbol != -1 || symbol > 3) {
				return;
			}

			// A read with -1 here adds to realCounts for each base that passes couldBeFalse; a
			// read with a base adds to that base's couldBeFalseCounts.
			if (symbol == -1) {
				for (int i = 0; i < realCounts.length; i++) {
					if (couldBeFalse(info, (byte) i)) {
						realCounts[i]++;
					}
				}
			} else {
				if (couldBeFalse(info, symbol)) {
					couldBeFalseCounts[symbol]++;
				}
			}

		}

		@Override
		public void handleMatch(PositionInfo info, int round) {
			handle(info);
		}

		@Override
		public void handleDelete(PositionInfo info, int round) {
			handle(info);
		}

		@Override
		public void done(int round) {
			for (int i = 0; i < couldBeFalseCounts.length; i++) {
				// Bases with no could-be-false reads are never applied.
				shouldApply[i] = false;
				if (couldBeFalseCounts[i] > 0) {
					// frac is realCounts over the total. Example: 3 could-be-false and 7 real give
					// 0.7, which applies with minFrequency 0.69 but not 0.7, because of the 1e-06
					// margin.
					double frac = 1 - (double) couldBeFalseCounts[i] / (couldBeFalseCounts[i] + realCounts[i]);
					shouldApply[i] = frac >= minFrequency + 1e-06;
				}
			}
		}


		@Override
		public int getRoundCount() {
			return SecondaryPyroPositionFilterFactory.this.getRoundCount();
		}

	}
}
