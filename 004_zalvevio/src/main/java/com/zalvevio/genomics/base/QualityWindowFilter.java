/*
 * Marks a position by setting alternative symbol 12 to -2 when its own quality is below minQuality
 * or the integer mean quality of a window around it is below minMeanQuality; with no qualities
 * nothing is marked.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

/**
 * Filter alignment positions where the flanking quality goes below a threshold
 *
 */
public class QualityWindowFilter implements ListenerChain {
	private int minQuality;
	private int minMeanQuality;
	private int halfWindow;
	/**
	 * @param minQ minimum quality at the position itself
	 * @param minMedianQ minimum mean quality in the window
	 * @param hw half the window size
	 */
	public QualityWindowFilter(int minQ, int minMedianQ, int hw) {
		minQuality = minQ;
		minMeanQuality = minMedianQ;
		halfWindow = hw;
	}
	@Override
	public ListenerChain getNext() {
		return this;
	}

	@Override
	public PositionSink getSink() {
		return new QualityWindowPositionFilter();
	}
	private class QualityWindowPositionFilter implements	PositionSink {
		@Override
		public void init(int a, int b, int c, byte d) {
		}

		@Override
		public void onPosition(PositionInfo pi) {
			byte[] qr;
			int pos, ws, we;
			int count;
			
			qr = pi.getQualities();
			pos = pi.getReadOrientedPosition();
			ws = pi.getSegmentStart();
			we = pi.getSegmentEnd();
			// A deletion skips the own-quality test and uses a window of 2*halfWindow; on the
			// reverse strand its centre moves one to the right.
			if (pi.isDelete()) {
				if (pi.isReverse()) {
					pos++;
				}
				ws = pos-halfWindow;
				we = pos+halfWindow;
			} else {
				if (qr != null && qr[pos] < minQuality) {
					pi.setAlternativeSymbol12((byte)-2);
					return;
				}
				ws = pos-halfWindow;
				we = pos+halfWindow+1;
			}
			// An overhanging window is shifted inward keeping its width: with halfWindow 2 and
			// segment [0,10), position 1 gives [-1,4), moved to [0,5).
			if (ws < pi.getSegmentStart()) {
				we -= (ws-pi.getSegmentStart());
				ws = pi.getSegmentStart();
			}
			if (we > pi.getSegmentEnd()) {
				ws -= (we-pi.getSegmentEnd());
				we = pi.getSegmentEnd();
			}
			if (ws < pi.getSegmentStart()) {
				ws = pi.getSegmentStart();
			}
			if (qr != null) {
				count = 0;
				for (int i=ws; i<we; i++) {
					count += qr[i];
				}
				// The mean is truncated: a sum of 59 over two positions gives 29.
				if (count/(we-ws) < minMeanQuality) {
					pi.setAlternativeSymbol12((byte)-2);
				}
			}
		}	
	}

}
