/*
 * Presents a list of BLAST outputs as a table with one row per query, reading each cell on demand
 * from the list's per-column accessors indexed by row. Nothing is cached, so the table follows
 * whatever the list holds at the time of the call. Each read is wrapped so that a failure returns
 * a placeholder instead of throwing: "" for most text columns, -1 for the count, and null for
 * columns 2, 5, 8 and 11.
 */
package com.zalvevio.api.clc.algorithms.blast3;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;
import com.zalvevio.api.free.datatypes.ClcTableModel;

public final class BlastOutputListBaseTableModel implements ClcTableModel {
	
	private String[] colHeaders = {"Query",
			                        "Number of HSPs", 
			                        "Lowest E-value", 
			                        "Accession (E-value)", 
			                        "Description (E-value)", 
			                        "Greatest identity %", 
			                        "Accession (identity %)", 
			                        "Description (identity %)",
			                        "Greatest positive %",
			                        "Accession (positive %)",
			                        "Description (positive %)", 
			                        "Greatest HSP length",
			                        "Accession (HSP length)", 
			                        "Description (HSP length)", 
			                        "Greatest bit score",
			                        "Accession (bit score)",
			                        "Description (bit score)"};
	
	/**
	 * The only state; the row count is the size of its asList() view.
	 */
	private final BlastOutputList blastOutputs;
	
	public BlastOutputListBaseTableModel (BlastOutputList bos) {
		
		this.blastOutputs = bos;
			
	}

	public int getColumnCount() {
		
		return colHeaders.length;
		
	}

	public int getRowCount() {
		
		return blastOutputs.asList ().size ();
		
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		
		Object ret = null;
		
		switch (columnIndex) {
		// Only NullPointerException is caught here, so an out-of-range row still throws; every
		// other column catches any Exception.
		case 0: try {return blastOutputs.getQuerySequenceNames ().get (rowIndex);} catch (NullPointerException e) {return "";}
		// -1 marks a count that could not be read.
		case 1: try {return blastOutputs.getNumHits ().get (rowIndex);} catch (Exception e) {return -1;}
		case 2: 
			try {
				ret = blastOutputs.getLowestEValues ().get (rowIndex);
				// The value may be stored as a Double or as a String; a String is parsed, e.g.
				// "1e-10" gives 1.0E-10, and one that cannot be parsed or cast ends in null.
				if (ret == null || ret instanceof Double) return ret;
				return Double.parseDouble ((String) ret);
			} catch (Exception e) {
				return null;
			}
		case 3: try {return blastOutputs.getLowestEValueAccs ().get (rowIndex);} catch (Exception e) {return "";}
		case 4: try {return blastOutputs.getLowestEValueDescs ().get (rowIndex);} catch (Exception e) {return "";}
		case 5: 
			try {
				ret = blastOutputs.getGreatestIdentityPercentages ().get (rowIndex);
				// The stored value is returned as it is, whatever its type; only a thrown
				// exception turns into null.
				if (!(ret instanceof String)) return ret;
				return ret;
			} catch (Exception e) {
				return null;
			}
		case 6: try {return blastOutputs.getGreatestIdentityPercentageAccs ().get (rowIndex);} catch (Exception e) {return "";}
		case 7: try {return blastOutputs.getGreatestIdentityPercentageDescs ().get (rowIndex);} catch (Exception e) {return "";}
		case 8:
			try {
				ret = blastOutputs.getGreatestPositivePercentages ().get (rowIndex);
				if (!(ret instanceof String)) return ret;
				return ret;
			} catch (Exception e) {
				return null;
			}
		case 9: try {return blastOutputs.getGreatestPositivePercentageAccs ().get (rowIndex);} catch (Exception e) {return "";}
		case 10: try {return blastOutputs.getGreatestPositivePercentageDescs ().get (rowIndex);} catch (Exception e) {return "";}
		case 11: 
			try {
				ret = blastOutputs.getGreatestHitLengths ().get (rowIndex);
				if (!(ret instanceof String)) return ret;
				return ret;
			} catch (Exception e) {
				return null;
			}
		case 12: try {return blastOutputs.getGreatestHitLengthAccs ().get (rowIndex);} catch (Exception e) {return "";}
		case 13: try {return blastOutputs.getGreatestHitLengthDescs ().get (rowIndex);} catch (Exception e) {return "";}
		// Unlike the other numeric columns, a failed read here yields "" rather than null.
		case 14: try {return blastOutputs.getGreatestBitScores ().get (rowIndex);} catch (Exception e) {return "";}
		case 15: try {return blastOutputs.getGreatestBitScoresAccs ().get (rowIndex);} catch (Exception e) {return "";}
		case 16: try {return blastOutputs.getGreatestBitScoresDescs ().get (rowIndex);} catch (Exception e) {return "";}
		}
		// Reached only for a column outside 0–16.
		return "not available";

	}

	
	public String getColumnName(int column) {

		return colHeaders [column];
		
	}

	
	public String getHeaderText() {
		// This table has no header text.
		return null;
	}
}
