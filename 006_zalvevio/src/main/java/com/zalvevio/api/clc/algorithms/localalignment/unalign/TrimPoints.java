/*
 * Holds the number of alignment columns to cut from the 5' and 3' ends, given directly or derived
 * from a wanted main or match range by moving a LocalCursor. Zero at both ends means no trim, and
 * noTrim returns one shared instance.
 */
package com.zalvevio.api.clc.algorithms.localalignment.unalign;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;

public final class TrimPoints {
	
	private final int fivePrimeAlign;
	private final int threePrimeAlign;
	
	private static final TrimPoints NO_TRIM = new TrimPoints(0,0);
	
	
	public TrimPoints(int fivePrimeAlign, int threePrimeAlign) {
		this.fivePrimeAlign = fivePrimeAlign;
		this.threePrimeAlign = threePrimeAlign;
	}

	public boolean nothingToTrim() {
		return fivePrimeAlign == 0 && threePrimeAlign == 0;
	}
	
	public static TrimPoints noTrim() {
		return NO_TRIM;
	}
	
	/**
	 * A 5' trim is needed only when startMainPos is not the main start. The cursor then moves to
	 * the position before it, and that column plus 1 columns are cut; for example, column 6 gives
	 * 7. For the 3' trim, the cursor moves to endMainPos, and the columns from there to the end
	 * are cut; for example, length 30 and column 25 give 5. The cursor is left moved.
	 */
	public static TrimPoints fromMainPos(LocalCursor cursor, int startMainPos, int endMainPos) {
		int fivePrimeAlign;	
		
		if (startMainPos == cursor.mainStart()) {
			fivePrimeAlign = 0;
		} else {
			// A start at or past the main end throws.
			if (cursor.mainEnd() <= startMainPos) {
				throw new IllegalArgumentException("The startMainPos is after the cursor's main end");
			}
			cursor.moveToMain(startMainPos - 1);
			fivePrimeAlign = cursor.localAlignmentPosition() + 1;
		}
		
		int threePrimeAlign;
		
		if (endMainPos == cursor.mainEnd()) {
			threePrimeAlign = 0;
		} else {
			// An end at or before the main start throws.
			if (endMainPos <= cursor.mainStart()) {
				throw new IllegalArgumentException("The endMainPos is not after the cursor's main start");
			}
			cursor.moveToMain(endMainPos);
			threePrimeAlign = cursor.length() - cursor.localAlignmentPosition();
		}
		return new TrimPoints(fivePrimeAlign, threePrimeAlign);
	}
	
	/**
	 * Works like fromMainPos, but using the cursor's match coordinates.
	 */
	public static TrimPoints fromMatchPos(LocalCursor cursor, int startMatchPos, int endMatchPos) {
		int fivePrimeAlign;
		if (startMatchPos == cursor.matchStart()) {
			fivePrimeAlign = 0;
		} else {
			if (cursor.matchEnd() <= startMatchPos) {
				throw new IllegalArgumentException("The startMatchPos is after the cursor's match end");
			}
			cursor.moveToMatch(startMatchPos - 1);
			fivePrimeAlign = cursor.localAlignmentPosition() + 1;
		}
		
		int threePrimeAlign;
		if (endMatchPos == cursor.matchEnd()) {
			threePrimeAlign = 0;
		} else {
			if (endMatchPos <= cursor.matchStart()) {
				throw new IllegalArgumentException("The endMatchPos is not after the cursor's match start");
			}
			cursor.moveToMatch(endMatchPos);
			threePrimeAlign = cursor.length() - cursor.localAlignmentPosition();
		}
		return new TrimPoints(fivePrimeAlign, threePrimeAlign);
	}
	
	public int getFivePrimeTrim() {
		return fivePrimeAlign;
	}
	
	public int getThreePrimeTrim() {
		return threePrimeAlign;
	}
	
	@Override
	public String toString() {
		return "TrimPoints [fivePrimeAlign=" + fivePrimeAlign + ", threePrimeAlign=" + threePrimeAlign + "]";
	}
}
