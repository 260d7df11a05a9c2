/*
 * Groups the bound-molecule structure matches found for one gene and one amino acid variant,
 * together with a summary line. Matches are appended one at a time, and the getter hands out the
 * live list. For serialization the list is flattened into an Object array inside a value object
 * and rebuilt as a list on restore. A missing array comes back as an empty list.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.data.Replaceable;
import com.zalvevio.datatypes.bioinformatics.gis.track.VariantBaseTableModel;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeneInteractingMoleculesPdbMatch implements VariantBaseTableModel.CustomVariantTableObject, Replaceable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, so matches can be added right after either constructor.
	 */
	private List<InteractingMoleculesPdbMatch> pdbMatches = new ArrayList<InteractingMoleculesPdbMatch>();
	private String geneName;
	private AminoAcidVariant aminoAcidVariant;
	private String summary;

	public GeneInteractingMoleculesPdbMatch()
	{
	}

	public GeneInteractingMoleculesPdbMatch(final String geneName, final AminoAcidVariant aminoAcidVariant, final String summary)
	{
		this.geneName = geneName;
		this.aminoAcidVariant = aminoAcidVariant;
		this.summary = summary;
	}

	public void addInteractingMoleculePdbMatch(final InteractingMoleculesPdbMatch pdbMatch)
	{
		pdbMatches.add(pdbMatch);
	}

	public String getGeneName()
	{
		return geneName;
	}

	public String getSummary()
	{
		return summary;
	}

	public void setSummary(final String summary)
	{
		this.summary = summary;
	}

	public AminoAcidVariant getAminoAcidVariant()
	{
		return aminoAcidVariant;
	}

	/**
	 * Returns the internal list itself, so changes a caller makes are seen by this object.
	 */
	public List<InteractingMoleculesPdbMatch> getInteractingMoleculePdbMatches()
	{
		return pdbMatches;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		final GeneInteractingMoleculesPdbMatchValue value = new GeneInteractingMoleculesPdbMatchValue();
		// The typed list is written as a plain Object array; restoreState turns it back into a
		// list.
		value.interactingMoleculesPdbMatchesList = pdbMatches.toArray(new Object[pdbMatches.size()]);
		value.geneName = geneName;
		value.aminoAcidVariant = aminoAcidVariant;
		value.summary = summary;
		return value;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void restoreState(final Object state) throws ObjectStreamException
	{
		final GeneInteractingMoleculesPdbMatchValue value = (GeneInteractingMoleculesPdbMatchValue)state;
		if(value.interactingMoleculesPdbMatchesList != null)
		{
			// The cast goes through List<?> because a List<Object> cannot be cast straight to the
			// element type; the elements are not checked here.
			pdbMatches = (List<InteractingMoleculesPdbMatch>)(List<?>)Arrays.asList(value.interactingMoleculesPdbMatchesList);
		}
		else
		{
			// A null array yields an empty list, so the getter does not return null after a
			// restore.
			pdbMatches = new ArrayList<>();
		}
		geneName = value.geneName;
		aminoAcidVariant = (AminoAcidVariant)value.aminoAcidVariant;
		summary = value.summary;
	}

}
