/*
 * Rejects a whole sequence when its kept region, from start n1 to end n2 in positionsToTrim, is
 * shorter than minLength or longer than maxLength, and otherwise leaves it untouched. trim checks
 * both positions against the sequence length, then either empties the region in place or reports
 * that nothing was trimmed. getDescription builds a readable summary that leaves out a bound set
 * to 0 or Integer.MAX_VALUE.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.text.NumberFormat;

/**
 *	Filter on length
 *
 */
public class LengthFilter implements TrimMethod {

	private final NumberFormat integerFormat = NumberFormat.getIntegerInstance();
	/** Minimum length */
	final int minLength;
	
	/** Maximum length */
	final int maxLength;
	
	public static final String DISPLAY_NAME = "Filter on length";
		
	
	//---------------- Construction ------------------
	public LengthFilter(final int minLength, final int maxLength) {
		this.minLength = minLength;
		this.maxLength = maxLength;
	}
		
	
	//------------------ equality/hash code ----------------
	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return (obj instanceof LengthFilter); 
	}
	
	
	//------------------ Interface ----------------------------
	
	@Override
	public TrimResult2 trim(final BasicSequence sequenceToTrim, final ReadPairType annotationName, final DoubleInt positionsToTrim) {
		// Check input
		final int seqLength = sequenceToTrim.getLength();
		// Both positions must lie between 0 and seqLength inclusive, so an end equal to the
		// sequence length is accepted.
		if (positionsToTrim.n1 < 0 || positionsToTrim.n1 > seqLength || positionsToTrim.n2 < 0 || positionsToTrim.n2 > seqLength)
		{
			throw new IllegalArgumentException("Trim position are not valid " + positionsToTrim.toString());
		}
		
		// The region length is end minus start: n1 10 and n2 60 give 50, which passes with
		// minLength 30 and maxLength 100.
		final int length = positionsToTrim.n2 - positionsToTrim.n1;
		
		if (length < minLength || length > maxLength)
		{
			// A rejected sequence is given the empty region 0 to 0 in the caller's own DoubleInt,
			// so nothing of it is kept.
			positionsToTrim.n1 = 0;
			positionsToTrim.n2 = 0;
			return TrimResult2.COMPLETELY_TRIMMED;
		}
		// Nothing trimmed
		return TrimResult2.NOTHING_TRIMMED;

	}
	
	// --------------- Information ------------------
	@Override
	public String getDescription() {
		final StringBuilder descSb = new StringBuilder();
		descSb.append("Removal of sequences on length: ");
		if (minLength > 0) {
			descSb.append("minimum length ");			
			descSb.append(StringTools.getCountString(minLength, "nucleotide", integerFormat));
		}
		// The joining word is written only when both bounds are printed; with a minimum of 0 only
		// the maximum appears.
		if (minLength > 0 && maxLength < Integer.MAX_VALUE) {
			descSb.append(" and ");
		}
		if (maxLength < Integer.MAX_VALUE) {
			descSb.append("maximum length ");
			descSb.append(StringTools.getCountString(maxLength, "nucleotide", integerFormat));
		}
		descSb.append(".");


		return descSb.toString();
	}

	@Override
	public String getName() {
		return DISPLAY_NAME;
	}
}
