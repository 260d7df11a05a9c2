/*
 * Pairs one structure match with the amino acid variants aligned to it; the two static factories
 * each wrap a single such pair in a one-element list, with either one variant or none.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;

import java.util.Collections;
import java.util.List;

/**
 * A small value object holding a {@link PdbMatch} result in conjunction with
 * zero or more aligned {@link AminoAcidVariant}.
 * */
public class PdbMatchVariants {

	private final PdbMatch pdbMatch;
	private final List<AminoAcidVariant> variants;

	public PdbMatchVariants(PdbMatch pdbMatch, List<AminoAcidVariant> variants) {
		this.pdbMatch = pdbMatch;
		this.variants = variants;
	}

	/**
	 * Both the outer list and the inner variant list come from Collections.singletonList, so
	 * neither can be modified.
	 */
	public static List<PdbMatchVariants> singletonWithVariant(PdbMatch pdbMatch, AminoAcidVariant variant) {
		return Collections.singletonList(new PdbMatchVariants(pdbMatch, Collections.singletonList(variant)));
	}

	public static List<PdbMatchVariants> singletonWithoutVariants(PdbMatch pdbMatch) {
		return Collections.singletonList(new PdbMatchVariants(pdbMatch, Collections.<AminoAcidVariant>emptyList()));
	}

	public PdbMatch getPdbMatch() {
		return pdbMatch;
	}

	public List<AminoAcidVariant> getVariants() {
		return variants;
	}
}
