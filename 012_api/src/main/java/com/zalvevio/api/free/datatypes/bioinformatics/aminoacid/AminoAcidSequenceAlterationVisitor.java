/*
 * Defines a visitor over amino acid sequence alterations, with one visit overload for each
 * alteration kind shown.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.aminoacid;

/**
 * R is the result type that every visit overload returns.
 */
public interface AminoAcidSequenceAlterationVisitor<R> {

	R visit(AminoAcidDeletion aminoAcidDeletion);
	R visit(AminoAcidUnknown aminoAcidUnknown);
	R visit(AminoAcidSynonymous aminoAcidSynonymous);
	R visit(AminoAcidReplacement aminoAcidReplacement);
	R visit(AminoAcidInsertion aminoAcidInsertion);
	R visit(AminoAcidDuplication aminoAcidDuplication);
	R visit(AminoAcidFrameshift aminoAcidFrameshift);
}
