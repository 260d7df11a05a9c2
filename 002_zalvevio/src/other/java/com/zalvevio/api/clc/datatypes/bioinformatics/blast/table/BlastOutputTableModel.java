/*
 * Adapts one BLAST result to a table by wrapping a BlastOutputBaseTableModel that the constructor
 * builds from the BlastOutput. Counts, header, cell values and column names pass straight through
 * to that model. This class adds the tool tips, the default visible columns and per-row lookups. A
 * row index selects both a hit from the wrapped model's getHits() and an HSP from its getHsps(),
 * so lookups for one row read the same position in the two lists.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast.table;

import com.zalvevio.api.clc.algorithms.blast3.BlastOutputBaseTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.search.GenbankToolsBase;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.util.Arrays;

public class BlastOutputTableModel extends RepaintableTableModel implements BlastOutputTableModelHitProperties {
	private static final long serialVersionUID = 3613705339707703935L;
	private final BlastOutputBaseTableModel blastTableModel;
	final boolean isBlastn;

	public BlastOutputTableModel(BlastOutput blast) {
		blastTableModel = new BlastOutputBaseTableModel(blast);
		// Decides whether columns 19 and 20 use strand or frame wording in their tool tips. Any
		// program name containing "blastn", tblastn included, counts as blastn.
		isBlastn = blast.getProgram().indexOf("blastn") >= 0;
	}

	public boolean isSnp() {
		if (blastTableModel.getHits() != null
				&& blastTableModel.getHits().isEmpty() == false) {
			// Only the first hit's id is checked, lower-cased, for the text "snp".
			if (((BlastHit) blastTableModel.getHits().get(0)).getId()
					.toLowerCase().indexOf("snp") > -1)
				return true;
			else
				return false;
		}
		return false;
	}

	public boolean[] getDefaultColumns() {
		boolean[] defaultColumns = new boolean[getColumnCount()];
		// At first, we set columns 1 - 5 to true
		Arrays.fill(defaultColumns, false);
		// The loop writes index 5, so at least six columns are needed. With 21 columns the result
		// shows columns 1, 3, 4, 5 and 18. Column 2 is cleared last, so it stays hidden.
		for (int i = 1; i <= 5; i++)
			defaultColumns[i] = true;
		// The third column from the end is also shown by default
		defaultColumns[getColumnCount() - 3] = true;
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
			return "E-value";
		case 5:
			return "BLAST alignment score";
		case 6:
			return "Bit score";
		case 7:
			return "HSP start position";
		case 8:
			return "HSP end position";
		case 9:
			return "HSP length";
		case 10:
			return "Query sequence start position";
		case 11:
			return "Query sequence end position";
		case 12:
			return "% overlap between hit and query sequence";
		case 13:
			return "Number of identical residues";
		case 14:
			return "% Identical residues";
		case 15:
			return "Number of similar residues";
		case 16:
			return "% Similar residues";
		case 17:
			return "Number of gaps in alignment";
		case 18:
			return "% gaps in alignment";
		case 19:
			return isBlastn
					? "Strand of query sequence"
					: "Frame of query sequence";
		case 20:
			return isBlastn ? "Strand of hit sequence" : "Frame of hit sequence";
		default:
			return super.getToolTip(column);
		}
	}

	public int getMaxNumberOfDecimals() {
		return 300;
	}

	@Override
	public BlastHit getBlastHit(int row) {
		return (BlastHit) blastTableModel.getHits().get(row);
	}

	/**
	 * Takes the same row index as getBlastHit, but reads the wrapped model's HSP list instead of
	 * its hit list.
	 */
	public BlastHsp getBlastHsp(int row) {
		return (BlastHsp) blastTableModel.getHsps().get(row);
	}

	@Override
	public String getSeqId(int row) {
		String id = ((BlastHit) blastTableModel.getHits().get(row)).getId();
		// A hit with no id gives null. Otherwise GenbankToolsBase.getIdFromIdString extracts the
		// id.
		if (id == null)
			return null;
		return GenbankToolsBase.getIdFromIdString(id);
	}

	@Override
	public String getPDBId(int row) {
		String id = ((BlastHit) blastTableModel.getHits().get(row)).getId();
		int start = id.indexOf("|pdb|");
		if (start == -1)
			return null;
		else {
			// Skips the five characters of "|pdb|" and stops at the next '|', so "gi|5|pdb|1ABC|A"
			// gives "1ABC". A closing '|' after the code is expected.
			int from = start + 5;
			int to = id.indexOf('|', from);
			return id.substring(from, to);
		}
	}

	public String getAccession(int row) {
		return ((BlastHit) blastTableModel.getHits().get(row)).getAccession();
	}

	@Override
	public int getRowCount() {
		return blastTableModel.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return blastTableModel.getColumnCount();
	}

	@Override
	public String getHeaderText() {
		return blastTableModel.getHeaderText();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return blastTableModel.getValueAt(rowIndex, columnIndex);
	}

	@Override
	public String getColumnName(int column) {
		return blastTableModel.getColumnName(column);
	}
}
