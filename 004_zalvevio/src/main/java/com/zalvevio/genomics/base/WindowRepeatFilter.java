/*
 * Runs three passes over each alignment through handlers linked by the shared lastState field.
 * Pass 0 records in each handler whether the next resolved position matched its expected symbol,
 * pass 1 counts flagged matches and flagged mismatches inside a read repeat, and pass 2 decides
 * per position whether a repeat mismatch passes the match ratio. onPosition replays those
 * decisions, setting alternative symbol 12 to the expected symbol; addAlignment clears the link so
 * each alignment starts a new chain.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.AlignmentInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks mismatching alignment positions that lie in a repeat of the expected symbol,
 * provided the ratio of matches among the counted positions reaches a threshold.
 */
public class WindowRepeatFilter implements PositionCountSource, AlignmentEventHandler {
	/**
	 * Minimum ratio of matches to counted matches and repeat mismatches.
	 */
	private double ratioThreshold;
	/**
	 * Number of consecutive identical read symbols that make a repeat.
	 */
	private int window;
	/**
	 * Handler that processed the latest position; each handler links back to it, building a chain
	 * in processing order.
	 */
	private WindowRepeatHandler lastState;

	public WindowRepeatFilter(int rw, double rt) {
		this.window = rw;
		this.ratioThreshold = rt;
	}

	@Override
	public ListenerChain getNext() {
		return new WindowRepeatFilter(window, ratioThreshold);
	}

	/**
	 * Returns the position count (3).
	 */
	@Override
	public int getPositionCount() {
		return 3;
	}

	@Override
	public PositionCountHandler getSink() {
		return new WindowRepeatHandler();
	}
	private class WindowRepeatHandler implements PositionCountHandler {
		private byte expectedSymbol;
		private boolean symbolMatches;
		private boolean unresolved;
		private WindowRepeatHandler previous;
		/**
		 * Per position of this handler, whether the following resolved position matched its
		 * expected symbol; missing entries count as false.
		 */
		private List<Boolean> matchFlags = new ArrayList<Boolean>();
		private List<Boolean> outputFlags = new ArrayList<Boolean>();
		private int position;
		private int mismatchCount;
		private int matchCount;

		@Override
		public void init(int a, int b, int c, byte sym) {
			expectedSymbol = sym;
			position = 0;
			matchFlags.clear();
			outputFlags.clear();
			matchCount = 0;
			mismatchCount = 0;
		}

		/**
		 * Walks back past handlers whose observed and expected symbols were both -1 and returns
		 * the match result of the first other one, or false at the chain start.
		 */
		private boolean resolveFlag() {
			WindowRepeatHandler p = previous;

			while (p != null && p.unresolved) {
				p = p.previous;
			}
			if (p != null) {
				return p.symbolMatches;
			}
			return false;
		}

		private boolean isFlagged() {
			if (matchFlags.size() > position) {
				return matchFlags.get(position);
			} else {
				return false;
			}
		}

		private void recordFlag(boolean flag) {
			// Pads with false so the flag lands at index position-1, the position processed last,
			// and passes it on to an unresolved predecessor.
			while (matchFlags.size() < position-1) {
				matchFlags.add(false);
			}
			matchFlags.add(flag);
			if (unresolved && previous != null) {
				previous.recordFlag(flag);
			}
		}

		/**
		 * Figure out whether the position where info is located is in a repeat
		 * of at least window consecutive instances of the same nucleotide.
		 * @param info
		 * @return true, if info is located in a repeat, else false
		 */
		private boolean isRepeatAt(PositionInfo info) {
			byte symbol;
			int p, a;
			byte alternativeSymbol = info.getAlternativeSymbol2();
			byte[] data;
			int start, off;
			
			if (expectedSymbol != -1 && alternativeSymbol != -1
					&& expectedSymbol != alternativeSymbol) {
				return false;
			}
			data = info.getReadSymbols();
			p = info.getReadPosition();
			// On the reverse strand the read position is mirrored within the segment, one further
			// left for a base than for a gap.
			if (info.isReverse()) {
				p = info.getSegmentStart()+info.getSegmentEnd()-p;
				if (info.getSymbol() != -1) {
					p--;
				}
			}
			if (expectedSymbol != -1) {
				symbol = expectedSymbol;
			} else if (alternativeSymbol != -1) {
				symbol = alternativeSymbol;
			} else {
				return false;
			}
			symbol = info.getReadOrientedSymbol(symbol);
			// Looks back: with window 3, data[p-1], data[p-2] and data[p-3] must all equal the
			// symbol, which ends the loop with off at 4.
			if ((p-info.getSegmentStart()) >= window) {
				start = p;
				off = 1;
				while (off <= window && data[start-off] == symbol) {
					off++;
				}
				if (off == window+1) {
					return true;
				}
			}
			if (info.getSymbol() == -1) {
				p--;
			}
			if (p < info.getSegmentEnd()-window) {
				a = 1;
				while (a <= window && data[p+a] == symbol) {
					a++;
				}
				if (a == window+1) {
					return true;
				}
			}
			return false;
		}

		
		private void processPosition(PositionInfo info, int alleleIndex) {
			byte a = info.getAlternativeSymbol2();
			symbolMatches = a == expectedSymbol;
			// Unresolved means both the observed and expected symbol are -1; such positions report
			// nothing to predecessors and are skipped by resolveFlag.
			unresolved = symbolMatches && a==-1;
			previous = lastState;
			if (alleleIndex == 0) {
				if (previous != null && !unresolved) {
					previous.recordFlag(symbolMatches);
				}
			} else {
				boolean resolved = resolveFlag();
				boolean flagged = isFlagged();
				if (alleleIndex == 1) {
					if (resolved && flagged) {
						if (symbolMatches) {
							matchCount++;
						} else {
							if (isRepeatAt(info)) {
								mismatchCount++;
							}
						}
					}
				} else {
					boolean output = false;
					if (resolved && flagged && !symbolMatches) {
						if (isRepeatAt(info)) {
							// The small tolerance lets a ratio equal to the threshold pass: with
							// threshold 0.75, three matches and one repeat mismatch give 0.75,
							// which exceeds 0.749999.
							if (((double)matchCount)/((double)(mismatchCount+matchCount))
									> ratioThreshold-0.000001) {
								output = true;
								
							}
						}
					}
					outputFlags.add(output);
				}
			}
			lastState = this;
			position++;
		}
	
		@Override
		public void handleMatch(PositionInfo info, int alleleIndex) {
			processPosition(info, alleleIndex);
		}

		@Override
		public void handleDelete(PositionInfo info, int alleleIndex) {
			processPosition(info, alleleIndex);
		}

		@Override
		public void done(int alleleIndex) {
			position = 0;
		}

		@Override
		public int getCount() {
			return getPositionCount();
		}

		@Override
		public void onPosition(PositionInfo pi) {
			
			// Reads the pass-2 decisions in order, wrapping around after the last one.
			if (outputFlags.get(position % outputFlags.size())) {
				pi.setAlternativeSymbol12(expectedSymbol);
			}
			position++;
		}
	}
	

	@Override
	public void addAlignment(AlignmentInfo a, int con) {
		lastState = null;
	}

	@Override
	public void removeAlignment(AlignmentInfo a, int count) {	}
}
