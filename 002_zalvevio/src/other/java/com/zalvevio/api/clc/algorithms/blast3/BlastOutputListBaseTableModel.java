/*
 * Table model with one row per query in a list of BLAST outputs. Each row shows that query's hit
 * count and its best values (lowest e-value, and greatest identity %, positive %, HSP length and
 * bit score), each with an accession and a description. Every cell is read by row index from a
 * separate per-column list on the output list, and the row count comes from asList. Each read is
 * guarded so that a missing list or index gives a fallback value instead of an exception.
 */
package com.zalvevio.api.clc.algorithms.blast3;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;
import com.zalvevio.api.free.datatypes.ClcTableModel;

public final class BlastOutputListBaseTableModel implements ClcTableModel
{

	public BlastOutputListBaseTableModel(BlastOutputList blastoutputlist)
	{
		colHeaders = (new String[]{"Query", "Number of HSPs", "Lowest E-value", "Accession (E-value)", "Description (E-value)", "Greatest identity %", "Accession (identity %)", "Description (identity %)", 
				"Greatest positive %", "Accession (positive %)", "Description (positive %)", "Greatest HSP length", "Accession (HSP length)", "Description (HSP length)", "Greatest bit score", "Accession (bit score)", 
				"Description (bit score)"});
		blastOutputs = blastoutputlist;
	}

	@Override
	public int getColumnCount()
	{
		return colHeaders.length;
	}

	@Override
	public int getRowCount()
	{
		// Rows follow the size of asList. Any per-column list that is shorter is covered by the
		// fallbacks in getValueAt.
		return blastOutputs.asList().size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		switch(columnIndex)
		{
		case 0:
			try
			{
				// Only a NullPointerException falls back to an empty string here. Other exceptions
				// reach the caller.
				return blastOutputs.getQuerySequenceNames().get(rowIndex);
			}
			catch(NullPointerException e)
			{
				return "";
			}

		case 1:
			try
			{
				return blastOutputs.getNumHits().get(rowIndex);
			}
			catch(Exception e)
			{
				// -1 marks a count that could not be read.
				return new Integer(-1);
			}

		case 2:
			Object obj = null;
			try
			{
				// A text entry such as "1e-10" is parsed to the Double 1.0E-10. Unparsable text,
				// or an entry that is neither Double nor String, falls into the catch and gives
				// null.
				obj = blastOutputs.getLowestEValues().get(rowIndex);
				// e-values may be stored as text; convert them to numbers
				if(obj != null && !(obj instanceof Double))
					obj = new Double(Double.parseDouble((String)obj));
				return obj;
			}
			catch(Exception e)
			{
				obj = null;
			}
			return obj;

		case 3:
			String s = null;
			try
			{
				s = blastOutputs.getLowestEValueAccs().get(rowIndex);
			}
			catch(Exception e)
			{
				s = "";
			}
			return s;

		case 4:
			try
			{
				return blastOutputs.getLowestEValueDescs().get(rowIndex);
			}
			catch(Exception e)
			{
				return "";
			}

		case 5:
			Object obj1 = null;
			try
			{
				obj1 = blastOutputs.getGreatestIdentityPercentages().get(rowIndex);
				// A String entry is replaced by null, so only non-text values reach the table.
				// Read errors also give null.
				if(!(obj1 instanceof String))
					return obj1;
			}
			catch(Exception e)
			{
				obj1 = null;
			}
			return obj1;

		case 6:
			try
			{
				return blastOutputs.getGreatestIdentityPercentageAccs().get(rowIndex);
			}
			catch(Exception e)
			{
				return "";
			}

		case 7:
			try
			{
				return blastOutputs.getGreatestIdentityPercentageDescs().get(rowIndex);
			}
			catch(Exception e)
			{
				return "";
			}

		case 8:
			Object obj2 = null;
			try
			{
				obj2 = blastOutputs.getGreatestPositivePercentages().get(rowIndex);
				// Same rule as the identity column: text entries and read errors both give null.
				if(!(obj2 instanceof String))
					return obj2;
			}
			catch(Exception e)
			{
				obj2 = null;
			}
			return obj2;

		case 9:
			try
			{
				return blastOutputs.getGreatestPositivePercentageAccs().get(rowIndex);
			}
			catch(Exception e)
			{
				return "";
			}

		case 10:
			try
			{
				return blastOutputs.getGreatestPositivePercentageDescs().get(rowIndex);
			}
			catch(Exception e)
			{
				return "";
			}

		case 11:
			Object obj3 = null;
			try
			{
				obj3 = blastOutputs.getGreatestHitLengths().get(rowIndex);
				// Same rule: text entries and read errors both give null.
				if(!(obj3 instanceof String))
					return obj3;
			}
			catch(Exception e)
			{
				obj3 = null;
			}
			return obj3;

		case 12:
			try
			{
				return blastOutputs.getGreatestHitLengthAccs().get(rowIndex);
			}
			catch(Exception e)
			{
				return "";
			}

		case 13:
			try
			{
				return blastOutputs.getGreatestHitLengthDescs().get(rowIndex);
			}
			catch(Exception e)
			{
				return "";
			}

		case 14:
			try
			{
				// A failed read yields an empty string here, while the other numeric columns yield
				// null.
				return blastOutputs.getGreatestBitScores().get(rowIndex);
			}
			catch(Exception e)
			{
				return "";
			}

		case 15:
			try
			{
				return blastOutputs.getGreatestBitScoresAccs().get(rowIndex);
			}
			catch(Exception e)
			{
				return "";
			}

		case 16:
			try
			{
				return blastOutputs.getGreatestBitScoresDescs().get(rowIndex);
			}
			catch(Exception e)
			{
				return "";
			}
		}
		// Returned for columns outside 0 to 16.
		return "not available";
	}

	@Override
	public String getColumnName(int idx)
	{
		return colHeaders[idx];
	}

	@Override
	public String getHeaderText()
	{
		// This model supplies no header text.
		return null;
	}

	private String colHeaders[];
	private final BlastOutputList blastOutputs;
}
