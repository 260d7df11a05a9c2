/*
 * Collects per-gene interacting-molecule results for one variant and renders them as a single
 * display string for a table cell. Genes are added in order, looked up by name, and their
 * summaries joined with a bullet separator. An empty collection reads as lying outside coding
 * regions. Serialization flattens the list into an Object array and rebuilds it on restore, with a
 * null array becoming an empty list.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.data.Replaceable;
import com.zalvevio.datatypes.bioinformatics.gis.track.VariantBaseTableModel;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InteractingMoleculesResult implements VariantBaseTableModel.CustomVariantTableObject, Replaceable
{
	private static final long serialVersionUID = 1L;

	private List<GeneInteractingMoleculesPdbMatch> genePdbMatchesList = new ArrayList<>();

	public void addGenePdbMatch(final GeneInteractingMoleculesPdbMatch gene)
	{
		genePdbMatchesList.add(gene);
	}

	@Override
	public String toString()
	{
		return getDisplayString();
	}

	/**
	 * Linear scan that returns the first gene whose name equals the argument, or null when none
	 * does.
	 */
	public GeneInteractingMoleculesPdbMatch getGenePdbMatches(final String name)
	{
		for (final GeneInteractingMoleculesPdbMatch g : genePdbMatchesList)
		{
			if(g.getGeneName().equals(name))
			{
				return g;
			}
		}

		return null;
	}

	/**
	 * Example: two genes with summaries "a" and "b" give "a • b"; a single gene gives its summary
	 * with no separator.
	 */
	public String getDisplayString()
	{
		if(genePdbMatchesList == null || genePdbMatchesList.isEmpty())
		{
			return "Outside CDS regions";
		}

		boolean first = true;

		final StringBuilder sb = new StringBuilder();

		for(final GeneInteractingMoleculesPdbMatch gene : genePdbMatchesList)
		{
			if(!first)
			{
				sb.append(" • ");
			}
			first = false;
			sb.append(gene.getSummary());
		}

		return sb.toString();
	}

	public List<GeneInteractingMoleculesPdbMatch> getGenePdbMatches()
	{
		return genePdbMatchesList;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		final InteractingMoleculesResultValue value = new InteractingMoleculesResultValue();
		value.genePdbMatchesList = genePdbMatchesList.toArray(new Object[genePdbMatchesList.size()]);
		return value;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void restoreState(final Object state) throws ObjectStreamException
	{
		final InteractingMoleculesResultValue value = (InteractingMoleculesResultValue)state;
		if(value.genePdbMatchesList != null)
		{
			// Same List<?> double cast as in the gene class; element types are not checked.
			genePdbMatchesList = (List<GeneInteractingMoleculesPdbMatch>)(List<?>)Arrays.asList(value.genePdbMatchesList);
		}
		else
		{
			genePdbMatchesList = new ArrayList<>();
		}
	}
}
