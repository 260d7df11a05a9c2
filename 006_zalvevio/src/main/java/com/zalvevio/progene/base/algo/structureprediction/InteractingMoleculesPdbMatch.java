/*
 * Records one structure match for a gene sequence that involves a bound molecule. It holds the PDB
 * match and variant, the hit's E-value, description and organism, the molecule's het ID and name,
 * and DrugBank IDs. Apart from templateQuality, every field is copied into a value object by
 * writeReplace and back by restoreState. templateQuality is transient and left out of that value,
 * so it reads 0.0 after a round trip, and it can be read only from inside this package.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

public final class InteractingMoleculesPdbMatch implements Replaceable
{
	private static final long serialVersionUID = 1L;

	private PdbMatch pdbMatch;
	private AminoAcidVariant aminoAcidVariant;

	private String geneName;
	private String sequence;
	/**
	 * Held separately from the PdbMatch E-value, which is transient there; this copy is
	 * serialized.
	 */
	private double eValue;
	private String description;
	private String organism;
	private String hetId;
	private String moleculeName;
	private String drugBankIds;

	/**
	 * Not part of the serialized value, so it lives only in the running object.
	 */
	private transient double templateQuality;

	public InteractingMoleculesPdbMatch()
	{
	}

	/**
	 * Parameter order differs from field order, with templateQuality and moleculeName placed
	 * between the variant and the DrugBank IDs.
	 */
	public InteractingMoleculesPdbMatch(final String geneName, final String sequence, final PdbMatch pdbMatch, final double eValue, final String description, final String organism, final String hetId, final AminoAcidVariant aminoAcidVariant, final double templateQuality, final String moleculeName, final String drugBankIds)
	{
		this.geneName = geneName;
		this.sequence = sequence;
		this.pdbMatch = pdbMatch;
		this.eValue = eValue;
		this.description = description;
		this.organism = organism;
		this.hetId = hetId;
		this.aminoAcidVariant = aminoAcidVariant;
		this.templateQuality = templateQuality;
		this.moleculeName = moleculeName;
		this.drugBankIds = drugBankIds;
	}

	public String getGeneName()
	{
		return geneName;
	}

	public String getSequence()
	{
		return sequence;
	}

	public double getEvalue()
	{
		return eValue;
	}

	public String getOrganism()
	{
		return organism;
	}

	public String getDescription()
	{
		return description;
	}

	public String getHetId()
	{
		return hetId;
	}

	public AminoAcidVariant getAminoAcidVariant()
	{
		return aminoAcidVariant;
	}

	public PdbMatch getPdbMatch()
	{
		return pdbMatch;
	}

	public String getMoleculeName()
	{
		return moleculeName;
	}

	public String getDrugBankIds()
	{
		return drugBankIds;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		final InteractingMoleculesPdbMatchValue value = new InteractingMoleculesPdbMatchValue();
		value.pdbMatch = pdbMatch;
		value.geneName = geneName;
		value.sequence = sequence;
		value.eValue = eValue;
		value.description = description;
		value.organism = organism;
		value.hetId = hetId;
		value.aminoAcidVariant = aminoAcidVariant;
		value.moleculeName = moleculeName;
		value.drugBankIds = drugBankIds;
		return value;
	}

	@Override
	public void restoreState(final Object state) throws ObjectStreamException
	{
		final InteractingMoleculesPdbMatchValue value = (InteractingMoleculesPdbMatchValue)state;
		pdbMatch = (PdbMatch)value.pdbMatch;
		geneName = value.geneName;
		sequence = value.sequence;
		eValue = value.eValue;
		description = value.description;
		organism = value.organism;
		hetId = value.hetId;
		aminoAcidVariant = (AminoAcidVariant)value.aminoAcidVariant;
		moleculeName = value.moleculeName;
		drugBankIds = value.drugBankIds;
	}

	/**
	 * Package-private; returns 0.0 for an instance built by the no-argument constructor or
	 * restored from its value.
	 */
	double getTemplateQuality()
	{
		return templateQuality;
	}
}
