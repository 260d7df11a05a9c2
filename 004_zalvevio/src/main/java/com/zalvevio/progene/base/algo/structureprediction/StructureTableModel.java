/*
 * Describes the columns of a table of found structures and turns one search result plus its
 * database entry into a row. getColumnNames fixes 14 columns in order, getColumnVisibility marks
 * which of them show by default, and getRowValues must return values in the same order as the
 * names.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.progene.base.algo.pdbblastdb.SequenceToStructureDatabaseEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StructureTableModel {

	public String[] getColumnNames()
	{
		List<String> columns = new ArrayList<String>();
		columns.add("Available structures");
		columns.add("Chain");
		columns.add("Rank");
		columns.add("E-value");
		columns.add("% Match identity");
		columns.add("% Coverage");
		columns.add("Resolution (\u00C5)");
		columns.add("Description");
		columns.add("R-value");
		columns.add("Free R-value");
		columns.add("Deposit date");
		columns.add("Organism");
		columns.add("Ligands");
		columns.add("Cofactors");
		return columns.toArray(new String[columns.size()]);
	}

	public boolean[] getColumnVisibility()
	{
		String[] columns = getColumnNames();
		boolean[] visible = new boolean[columns.length];
		// Columns 0 and 2 to 7 come out visible; Chain and every column from R-value onward stay
		// hidden.
		Arrays.fill(visible, false);
		visible[0] = true;	// name column
		visible[1] = false;	// Hide the Chain column but keep it in the model
		for (int i=2;i<8;i++)
			visible[i] = true;
		return visible;
	}

	public Serializable[] getRowValues(int rank, FindStructureResult row, SequenceToStructureDatabaseEntry info) {
		List<Object> values = new ArrayList<Object>();
		PdbMatch match = row.getPdbMatch();
		// The first cell is the whole result object rather than a name string, so the table can
		// reach the match from a row.
		values.add(row);
		values.add(match.getChain());
		values.add(rank);
		values.add(match.getEvalue());
		values.add(match.getHitIdentity());
		values.add(match.getCoverage());
		values.add(info.getResolution());
		values.add(match.getDescription());
		values.add(info.getRvalue());
		values.add(info.getRvalueFree());
		values.add(info.getDepositDate());
		values.add(info.getOrganism(match.getChain()));
		values.add(info.getLigandNames());
		values.add(info.getCofactorNames());
		// Every value added must be Serializable, or storing it into this array fails at runtime.
		return values.toArray(new Serializable[values.size()]);
	}


}
