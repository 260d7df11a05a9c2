package com.zalvevio.api.free.datatypes.bioinformatics.variant;

import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;

import java.util.Set;

/**
 * Variant, model of variant types, including SNV's (substitution of bases) Indels (insertion and deletions of bases)
 * Structural Variants, copy number variants
 */
public interface Variant extends Annotatable {

	/**
	 * Content of the variant (at both alleles)
	 *
	 * @return the variant sequence alteration
	 */
	SequenceAlteration getSequenceAlteration();

	/**
	 * What is the underlying location of the alteration
	 *
	 * @return the linkage group of the alteration
	 */
	LinkageGroup getLinkageGroup();

	/**
	 * Is the variant zygous, hetero, or homozygous
	 *
	 * @return the zygosity value
	 */
	Zygosity getZygosity();

	/**
	 * Sets the zygosity of the variant
	 *
	 * @param zygosity new variant zygosity
	 */
	void setZygosity(Zygosity zygosity);

	/**
	 * Adds an xref to this variant.
	 * This does NOT include all xrefs, only the xrefs that
	 * should be explicitly set by the user.
	 *
	 * @param dbXref an xref to add
	 * @return if the list changed as a result of this call
	 */
	boolean addDbXref(String dbXref);

	/**
	 * Remove the given xref from the list of xrefs in this variant
	 *
	 * @param dbXref an xref to remove
	 * @return if the list changed as a result of this call
	 */
	boolean removeDbXref(String dbXref);

	/**
	 * Returns the set of xrefs
	 *
	 * @return returns a set of xrefs
	 */
	Set<String> getDbXrefs();

	/**
	 * Creates a empty object of the class in question.
	 * Used to clone parameters and suchlike ONLY in the core
	 *
	 * @return the Variant that was created
	 */
	Variant createObject();
}
