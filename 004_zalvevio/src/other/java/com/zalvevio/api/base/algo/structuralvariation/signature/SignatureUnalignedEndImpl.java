/*
 * Builds an unaligned-end signature on top of a raw one. It copies the raw signature's region,
 * type, p-value and read count, and hands them to the abstract base with the unaligned bytes, main
 * sequence, alignment coordinates, self-mapped flag, unaligned length, perfect and non-perfect
 * child counts and complexity. Outside code reaches it only through SignatureUtil, because one
 * constructor is private and the other is package-private.
 */
package com.zalvevio.api.base.algo.structuralvariation.signature;

import com.zalvevio.api.base.algo.structuralvariation.AlignmentCoordinates;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public class SignatureUnalignedEndImpl extends AbstractSignatureUnalignedEndImpl implements SignatureUnalignedEnd {
	private static final long serialVersionUID = -4835947658459545148L;

	/**
	 * Private, so the only way in is the constructor below, which takes its first four values from
	 * a raw signature.
	 */
	private SignatureUnalignedEndImpl(final Region r, final StructuralVariantFeatureTypes t, final double p, final int sum, final byte[] unaligned, final byte[] mainSequence, final AlignmentCoordinates coordinates, final boolean selfMapped, final int unalignedL, final int perfect, final int nonPerfect, final double complexity) {
		super(r, t, p, sum, unaligned, mainSequence, coordinates, selfMapped,unalignedL,perfect,nonPerfect,complexity);
	}

	/**
	 * Every argument after the raw signature is passed on unchanged; a null signatureRaw throws a
	 * NullPointerException when its getters are called.
	 */
	SignatureUnalignedEndImpl(final SignatureRaw signatureRaw, final byte[] unaligned, final byte[] mainSequence, final AlignmentCoordinates coordinates, final boolean selfMapped, final int unalignedL, final int perfect, final int nonPerfect, final double complexity) {
		this(signatureRaw.getRegion(), signatureRaw.getType(), signatureRaw.getPValue(), signatureRaw.getReads(),unaligned,mainSequence,coordinates,selfMapped,unalignedL,perfect,nonPerfect,complexity);
	}
}
