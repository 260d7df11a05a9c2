/*
 * Cuts a fixed number of bases from each end of a sequence by narrowing the kept region held in
 * positionsToTrim, and never widens a region that earlier steps already narrowed. trim checks the
 * positions and intersects the current region with the range from trimFivePrime to seqLength minus
 * trimThreePrime. It writes the result back in place, or 0 to 0 when nothing remains.
 * getDescription names only the ends that have a positive count.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.text.NumberFormat;

public class TrimEnds implements TrimMethod {

	private final int trimFivePrime;
	private final int trimThreePrime;
    public static final String DISPLAY_NAME = "Trim ends";
    private final NumberFormat integerFormat = NumberFormat.getIntegerInstance();
	
	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return (obj instanceof TrimEnds);
	}

	/** Constructor
	 * 
	 * @param trimFivePrime Number of terminal bases to remove at 5' end 
	 * @param trimThreePrime Number of terminal bases to remove at 3' end
	 */
	public TrimEnds(final int trimFivePrime, final int trimThreePrime) {
		this.trimFivePrime = trimFivePrime;
		this.trimThreePrime = trimThreePrime;
	}
	
	@Override
	public TrimResult2 trim(final BasicSequence sequenceToTrim, final ReadPairType annotationName, final DoubleInt positionsToTrim) {
		final int seqLength = sequenceToTrim.getLength();
		if (positionsToTrim.n1 < 0 || positionsToTrim.n1 > seqLength || positionsToTrim.n2 < 0 || positionsToTrim.n2 > seqLength)
		{
			throw new IllegalArgumentException("Trim positions are not valid " + positionsToTrim.toString());
		}
		
		// The new end is the smaller of the 3'-trimmed end and the current end: length 100,
		// trimThreePrime 5 and n2 90 give an end of 90.
		int end = seqLength - trimThreePrime;
		if (positionsToTrim.n2 < end)
			end = positionsToTrim.n2;
		
		// The start is likewise the larger of trimFivePrime and the current start, so
		// trimFivePrime 10 with n1 3 gives 10.
		int start = trimFivePrime;
		if (positionsToTrim.n1 > start)
			start = positionsToTrim.n1;
		
		// An empty or inverted region removes the whole sequence: trimming 60 and 50 bases from a
		// 100-base read gives start 60 and end 50.
		if (start >= end)
		{
			positionsToTrim.n1 = 0;
			positionsToTrim.n2 = 0;
			return TrimResult2.COMPLETELY_TRIMMED;
		}
		else
		{		
			// TRIMMED is reported even when the region does not change, for example when both
			// counts are 0 on a full-length region.
			positionsToTrim.n1 = start;
			positionsToTrim.n2 = end;
			return TrimResult2.TRIMMED;
		}
		
	}
	@Override
	public String getDescription() {
		
		final StringBuilder descSb = new StringBuilder();
		descSb.append("Removal of terminal nucleotides: ");
		if (trimFivePrime > 0) {
			descSb.append(StringTools.getCountString(trimFivePrime, "nucleotide", integerFormat));
			descSb.append(" from the 5' end");
		}
		if (trimFivePrime > 0 && trimThreePrime > 0) {
			descSb.append(" and ");
		}
		if (trimThreePrime > 0) {
			descSb.append(StringTools.getCountString(trimThreePrime, "nucleotide", integerFormat));
			descSb.append(" from the 3' end");
		}
		descSb.append(".");
		return descSb.toString();

	}

	@Override
	public String getName() {
		return DISPLAY_NAME;
	}

}
