/*
 * Collects static helpers that classify match-position pairs into insertion or deletion
 * breakpoints and build signatures. The factory methods create a raw signature from a position
 * range and wrap a raw signature into an unaligned-end signature. The signature constructors are
 * not public, so these factories are how code in other packages obtains signature objects. Each
 * classifier returns false for a null pair.
 */
package com.zalvevio.api.base.algo.structuralvariation.signature;

import com.zalvevio.api.base.algo.structuralvariation.AlignmentCoordinates;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.base.math.misc.DoubleInt;

public class SignatureUtil {

	/**
	 * Returns true only when n1 is negative and n2 is positive; for example (-3, 5) gives true,
	 * while (3, 5) and (-3, 0) give false.
	 */
	public static boolean isLeftBreakpointInsertion(DoubleInt matchPositions) {
		if (matchPositions == null) return false;
		return (matchPositions.n2 > 0 && matchPositions.n1 < 0);
	}

	/**
	 * Applies the same test as the left-side check, so both methods always return the same result
	 * for the same pair.
	 */
	public static boolean isRightBreakpointInsertion(DoubleInt matchPositions) {
		return isLeftBreakpointInsertion(matchPositions);
	}

	/**
	 * Looks only at n2: any negative n2 counts, whatever n1 is.
	 */
	public static boolean isLeftBreakpointDeletion(DoubleInt matchPositions) {
		if (matchPositions == null) return false;
		return (matchPositions.n2 < 0);
	}

	/**
	 * Looks only at n1, so a pair such as (2, -1) counts as both a left and a right breakpoint
	 * deletion.
	 */
	public static boolean isRightBreakpointDeletion(DoubleInt matchPositions) {
		if (matchPositions == null) return false;
		return (matchPositions.n1 > 0);
	}

	public static SignatureRaw createRawSignature(
		final int start, final int end, final double p, final int sum, final StructuralVariantFeatureTypes type
	) {
		return new SignatureRawImpl(start, end, p, sum, type);
	}

	public static SignatureUnalignedEnd createUnalignedEnd(SignatureRaw sig, final byte[] unaligned, final byte[] mainSequence, final AlignmentCoordinates coordinates, final boolean selfMapped, final int unalignedL, final int perfect, final int nonPerfect, final double complexity) {
		return new SignatureUnalignedEndImpl(sig,unaligned,mainSequence,coordinates,selfMapped,unalignedL,perfect,nonPerfect,complexity);
	}

	/**
	 * Passes the MIXED_CONSENSUS marker in place of the unaligned bytes.
	 */
	public static SignatureUnalignedEnd createUnalignedEndMixedConsensus(SignatureRaw sig, final byte[] mainSequence, final AlignmentCoordinates coordinates, final boolean selfMapped, final int unalignedL, final int perfect, final int nonPerfect, final double complexity) {
		return new SignatureUnalignedEndImpl(sig, SignatureUnalignedEndImpl.MIXED_CONSENSUS ,mainSequence,coordinates,selfMapped,unalignedL,perfect,nonPerfect,complexity);
	}
}
