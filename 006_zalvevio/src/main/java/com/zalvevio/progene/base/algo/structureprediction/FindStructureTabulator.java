/*
 * Builds the columns of the structure search results table. getColumnHeadings fixes the order of
 * fourteen columns. getRow fills one row from a result and its database entry in that same order,
 * and getDefaultColumns flags which columns show by default. Any change to one of the three has to
 * keep the positions aligned.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.progene.base.algo.pdbblastdb.SequenceToStructureDatabaseEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FindStructureTabulator
{

	private static final String AVAILABLE_STRUCTURES = "Available structures";
	private static final String CHAIN = "Chain";
	private static final String RANK = "Rank";
	private static final String E_EVALUE = "E-value";
	private static final String MATCH_IDENTITY = "% Match identity";
	private static final String COVERAGE = "% Coverage";
	private static final String RESOLUTION = "Resolution (Å)";
	private static final String R_VALUE = "R-value";
	private static final String FREE_R_VALUE = "Free R-value";
	private static final String DEPOSIT_DATE = "Deposit date";
	private static final String ORGANISM = "Organism";
	private static final String LIGANDS = "Ligands";
	private static final String COFACTORS = "Cofactors";
	private static final String DESCRIPTION = "Description";

	/**
	 * Description sits at index 7, between resolution and R-value, so getDefaultColumns can switch
	 * it on as part of a single range.
	 */
	public String[] getColumnHeadings()
	{
		final List<String> headings = new ArrayList<String>();
		headings.add(AVAILABLE_STRUCTURES);
		headings.add(CHAIN);
		headings.add(RANK);
		headings.add(E_EVALUE);
		headings.add(MATCH_IDENTITY);
		headings.add(COVERAGE);
		headings.add(RESOLUTION);
		headings.add(DESCRIPTION);
		headings.add(R_VALUE);
		headings.add(FREE_R_VALUE);
		headings.add(DEPOSIT_DATE);
		headings.add(ORGANISM);
		headings.add(LIGANDS);
		headings.add(COFACTORS);

		return headings.toArray(new String[headings.size()]);
	}

	/**
	 * Returns one flag per heading. For the fourteen headings, indices 0 and 2 to 7 are on
	 * (structure, rank, E-value, identity, coverage, resolution, description), while chain and
	 * indices 8 to 13 are off.
	 */
	public boolean[] getDefaultColumns()
	{
		final String[] headings = getColumnHeadings();

		final boolean[] result = new boolean[headings.length];

		Arrays.fill(result, false);
		result[0] = true;

		result[1] = false;

		for(int i=2; i<8; i++)
		{
			result[i] = true;
		}

		return result;
	}

	/**
	 * Returns values in heading order. The first cell is the whole result object, whose toString
	 * shows the accession, and the rank int and the match's doubles are autoboxed.
	 */
	public Serializable[] getRow(final int rank, final FindStructureResult structure, final SequenceToStructureDatabaseEntry entry)
	{
		final List<Serializable> result = new ArrayList<Serializable>();

		final PdbMatch match = structure.getPdbMatch();

		result.add(structure);
		result.add(match.getChain());
		result.add(rank);
		result.add(match.getEvalue());
		result.add(match.getHitIdentity());
		result.add(match.getCoverage());
		result.add(entry.getResolution());
		result.add(match.getDescription());
		result.add(entry.getRvalue());
		result.add(entry.getRvalueFree());
		result.add(entry.getDepositDate());
		// Organism is looked up for the matched chain rather than for the whole entry.
		result.add(entry.getOrganism(match.getChain()));
		result.add(entry.getLigandNames());
		result.add(entry.getCofactorNames());

		return result.toArray(new Serializable[result.size()]);
	}
}
