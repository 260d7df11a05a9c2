/*
 * Sums a PileupCounts tally over the symbol codes -1 through 4, one total from getReverseCount and
 * one from getQualityCount.
 */
package com.zalvevio.genomics.base;

public class SymbolCountTotals {

	public static int totalForwardCount(PileupCounts counts) {
		int total = 0;
		
		for (byte i = -1; i<=4; i++) {
			total += counts.getReverseCount(i);
		}
		
		return total;
	}

	public static int totalReverseCount(PileupCounts counts) {
		int total = 0;
		
		for (byte i = -1; i<=4; i++) {
			total += counts.getQualityCount(i);
		}
		
		return total;
	}

}
