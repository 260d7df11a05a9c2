/*
 * Carries one gene's structure match result: gene name, its sequence, the amino acid variant
 * examined, a free-text summary and the chosen PDB match. The match is not a constructor argument;
 * it is attached later through setPdbMatch. The summary can grow through addToSummary, and
 * serialization copies all five fields into a value object and back.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

public final class GenePdbMatch implements Replaceable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setPdbMatch is called.
	 */
	private PdbMatch pdbMatch;
	private String summary;
	private String geneName;
	private String sequence;

	private AminoAcidVariant aminoAcidVariant;

	public GenePdbMatch()
	{
	}

	public GenePdbMatch(final String geneName, final String summary, final String sequence, final AminoAcidVariant aminoAcidVariant)
	{
		this.geneName = geneName;
		this.summary = summary;
		this.sequence = sequence;
		this.aminoAcidVariant = aminoAcidVariant;
	}

	public AminoAcidVariant getAminoAcidVariant()
	{
		return aminoAcidVariant;
	}

	public String getGeneName()
	{
		return geneName;
	}

	public String getSequence()
	{
		return sequence;
	}

	public PdbMatch getPdbMatch()
	{
		return pdbMatch;
	}

	public void setPdbMatch(final PdbMatch pdbMatch)
	{
		this.pdbMatch = pdbMatch;
	}

	/**
	 * Appends by string concatenation, so a null summary becomes the text "null" followed by
	 * newText.
	 */
	public void addToSummary(final String newText)
	{
		summary += newText;
	}

	public String getSummary()
	{
		return summary;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		final GenePdbMatchValue value = new GenePdbMatchValue();
		value.pdbMatch = pdbMatch;
		value.summary = summary;
		value.geneName = geneName;
		value.sequence = sequence;
		value.aminoAcidVariant = aminoAcidVariant;
		return value;
	}

	@Override
	public void restoreState(final Object state) throws ObjectStreamException
	{
		final GenePdbMatchValue value = (GenePdbMatchValue)state;
		// The value holds the match and variant untyped, so both are cast back here.
		pdbMatch = (PdbMatch)value.pdbMatch;
		summary = value.summary;
		geneName = value.geneName;
		sequence = value.sequence;
		aminoAcidVariant = (AminoAcidVariant)value.aminoAcidVariant;
	}
}
