/*
 * Declares a check that accepts or rejects one variant nucleotide.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

public interface VariantFilter {
	boolean acceptVariant(VariantInfo info, byte variantNucleotide);
}
