/*
 * Pairs a PDB match with the amino acid variants that belong to that chain. The two static
 * factories wrap a single pairing in an immutable one-element list, either with one variant or
 * with none. The constructor keeps the caller's list as given.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;

import java.util.Collections;
import java.util.List;

public class ProteinChainChanges
{

	private final PdbMatch pdbMatch;
	private final List<AminoAcidVariant> aminoAcidVariants;

	public ProteinChainChanges(final PdbMatch pdbMatch, final List<AminoAcidVariant> aminoAcidChanges)
	{
		this.pdbMatch = pdbMatch;
		this.aminoAcidVariants = aminoAcidChanges;
	}

	public static List<ProteinChainChanges> getListOfChanges(final PdbMatch pdbMatch, final AminoAcidVariant change)
	{
		// Both the outer list and the inner variant list come from Collections.singletonList and
		// cannot be modified.
		return Collections.singletonList(new ProteinChainChanges(pdbMatch, Collections.singletonList(change)));
	}

	public static List<ProteinChainChanges> getListOfChanges(final PdbMatch match)
	{
		// Uses an empty variant list, for a match that carries no changes.
		return Collections.singletonList(new ProteinChainChanges(match, Collections.<AminoAcidVariant>emptyList()));
	}

	public PdbMatch getPdbMatch()
	{
		return pdbMatch;
	}

	public List<AminoAcidVariant> getAminoAcidVariants()
	{
		return aminoAcidVariants;
	}
}
