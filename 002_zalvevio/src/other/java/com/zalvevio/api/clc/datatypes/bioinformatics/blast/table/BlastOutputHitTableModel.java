/*
 * Adapts one BLAST result to a table with one row per hit, by wrapping a
 * BlastOutputBaseHitTableModel that the constructor builds from the BlastOutput. Row count, column
 * count, header, cell values and column names all pass straight through to that wrapped model.
 * This class adds the tool tips, the default visible columns, and per-row lookups of the hit, its
 * sequence id, PDB id and accession. Those lookups index the wrapped model's hit list, so a row
 * number means the same hit in every method.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast.table;

import com.zalvevio.api.clc.algorithms.blast3.BlastOutputBaseHitTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.search.GenbankToolsBase;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.util.Arrays;

public class BlastOutputHitTableModel extends RepaintableTableModel implements BlastOutputTableModelHitProperties {
	private static final long serialVersionUID = -6975172789547861998L;

	private final BlastOutputBaseHitTableModel blastHitTableModel;
	final boolean isBlastn;

	public BlastOutputHitTableModel(BlastOutput blast) {
		blastHitTableModel = new BlastOutputBaseHitTableModel(blast);
		// True when the program name contains "blastn" anywhere, so a name such as tblastn also
		// sets it.
		isBlastn = blast.getProgram().indexOf("blastn") >= 0;
	}
	
	public boolean isSnp() {
		if (blastHitTableModel.getHits()!=null && blastHitTableModel.getHits().isEmpty() == false) {
			// Only the first hit is checked: the whole result counts as SNP when that hit's id,
			// lower-cased, contains "snp".
			if (((BlastHit)blastHitTableModel.getHits().get(0)).getId().toLowerCase().indexOf("snp")>-1)
				return true;			
			else 
				return false;
		}		
		return false;
	}
	
	
	public boolean[] getDefaultColumns() {
		boolean[] defaultColumns = new boolean[getColumnCount()];
		// At first, we set columns 1 - 6 to true
		Arrays.fill(defaultColumns, false);
		// The loop writes index 6, so at least seven columns are needed. With 12 columns the
		// result shows columns 1, 3, 4, 5, 6 and 9. Column 2 is cleared after everything else is
		// set, so it stays hidden.
		for (int i= 1;i<=6; i++)
			defaultColumns[i] = true;
		// The third column from the end is also shown by default
		defaultColumns[getColumnCount()-3] = true;		
		// The id column (column 2) is not shown by default
		defaultColumns[2] = false;
		return defaultColumns;
	}

	public String getDescription(int row, int column) {
		return getValueAt(row, column).toString();
	}

	public String getToolTip(int column) {
		switch (column) {
		case 0:
			return "Query sequence";
		case 1:
			return "Hit sequence";
		case 2:
			return "Id for hit sequence";
		case 3:
			return "Description for hit sequence";
		case 4:
			return "Total score for all HSPs";
		case 5:
			return "BLAST alignment score";
		case 6:
			return "Min E-value";
		case 7:
			return "Max Bit score";
		case 8:
			return "Max number of identical residues";
		case 9:
			return "Max % identical residues";
		case 10:
			return "Max number of similar residues";
		case 11:
			return "Max % similar residues";
		default:
			return super.getToolTip(column);
		}
	}

	
	public int getMaxNumberOfDecimals() {
		return 300;
	}
	
	@Override
	public BlastHit getBlastHit(int row) {
		return (BlastHit) blastHitTableModel.getHits().get(row);
	}

	@Override
	public String getSeqId(int row) {
		String id = ((BlastHit) blastHitTableModel.getHits().get(row)).getId();
		if (id == null)
			return null;
		// A hit with no id gives null. Otherwise GenbankToolsBase.getIdFromIdString reduces the
		// full id string.
		return GenbankToolsBase.getIdFromIdString(id);
	}

	@Override
	public String getPDBId(int row) {
		String id = ((BlastHit) blastHitTableModel.getHits().get(row)).getId();
		int start = id.indexOf("|pdb|");
		if (start==-1)
			return null;
		else {
			// Skips the five characters of "|pdb|" and ends at the next '|', so "gi|5|pdb|1ABC|A"
			// returns "1ABC". A '|' after the PDB code is expected, since it marks the end of the
			// substring.
			int from = start+5;
			int to = id.indexOf('|', from);
			return id.substring(from, to);
		}
	}
	
	@Override
	public String getAccession(int row) {
		return ((BlastHit) blastHitTableModel.getHits().get(row)).getAccession();
	}

	@Override
	public int getRowCount() {
		return blastHitTableModel.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return blastHitTableModel.getColumnCount();
	}

	@Override
	public String getHeaderText() {
		return blastHitTableModel.getHeaderText();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return blastHitTableModel.getValueAt(rowIndex, columnIndex);
	}

	@Override
	public String getColumnName(int column) {
		return blastHitTableModel.getColumnName(column);
	}

}
