/*
 * Table model with one row per HSP of the last BLAST iteration. The constructor flattens hits into
 * parallel lists, repeating a hit once for each of its HSPs. Columns 0 to 3 come from the hit and
 * columns 4 to 20 from the HSP. The overlap and frame/strand columns are derived from the query
 * length and the program name.
 */
package com.zalvevio.api.clc.algorithms.blast3;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastTextFormatter;
import com.zalvevio.api.clc.search.GenbankToolsBase;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.util.ArrayList;

public final class BlastOutputBaseTableModel implements ClcTableModel
{

	public BlastOutputBaseTableModel(BlastOutput blastoutput)
	{
		headers = (new String[]{"Query sequence", "Hit", "Id", "Description", "E-value", "Score", "Bit score", "HSP start", "HSP end", "HSP length", "Query start", "Query end", "Overlap", "Identity", "%Identity", 
				"Positive", "%Positive", "Gaps", "%Gaps", "Query frame/strand", "HSP frame/strand"});
		output = blastoutput;
		hits = new ArrayList<BlastHit>();
		hsps = new ArrayList<BlastHsp>();
		// A hit with no HSPs adds no rows.
		BlastHit blasthit[] = output.getLastIteration().getHits();
		for(int i = 0; i < blasthit.length; i++)
		{
			BlastHit blasthit1 = blasthit[i];
			BlastHsp blasthsp[] = blasthit1.getHsps();
			for(int j = 0; j < blasthsp.length; j++)
			{
				BlastHsp blasthsp1 = blasthsp[j];
				// The hit is added alongside each HSP, so the same row index lines up in both
				// lists.
				hits.add(blasthit1);
				hsps.add(blasthsp1);
			}

		}

	}

	public ArrayList<BlastHit> getHits()
	{
		return hits;
	}

	public ArrayList<BlastHsp> getHsps()
	{
		return hsps;
	}

	@Override
	public int getRowCount()
	{
		return hits.size();
	}

	@Override
	public int getColumnCount()
	{
		return headers.length;
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		if(column < 4)
		{
			BlastHit blasthit = hits.get(row);
			switch(column)
			{
			case 0:
				return output.getQuerySequence().getName();

			case 1:
				return blasthit.getAccession();

			case 2:
				String s = GenbankToolsBase.getIdFromIdString(blasthit.getId());
				if(s == null)
					s = "not available";
				return s;

			case 3:
				return blasthit.getDef();
			}
		} else
		{
			BlastHsp blasthsp = hsps.get(row);
			switch(column)
			{
			case 4:
				return new Double(blasthsp.getEvalue());

			case 5:
				return new Double(blasthsp.getScore());

			case 6:
				return new Double(blasthsp.getBitScore());

			case 7:
				return new Integer(blasthsp.getHitFrom());

			case 8:
				return new Integer(blasthsp.getHitTo());

			case 9:
				return new Double(blasthsp.getHitLength());

			case 10:
				return new Integer(blasthsp.getQueryFrom());

			case 11:
				return new Integer(blasthsp.getQueryTo());

			case 12:
				// Hit span as a percentage of the query length. For example, hitFrom 11 and hitTo
				// 60 span 50, and with a query length of 200 this gives 25.0. Math.abs keeps the
				// value positive when hitTo is below hitFrom. Because this is double division, a
				// query length of zero yields Infinity instead of an exception.
				return new Double((double)Math.abs((blasthsp.getHitTo() - blasthsp.getHitFrom()) + 1) / (double)output.getQueryLen() * 100D);

			case 13:
				return new Integer(blasthsp.getIdentity());

			case 14:
				return new Double(blasthsp.getIdentityPercent());

			case 15:
				return new Integer(blasthsp.getPositive());

			case 16:
				return new Double(blasthsp.getPositivePercent());

			case 17:
				return new Integer(blasthsp.getGaps());

			case 18:
				return new Double(blasthsp.getGapsPercent());

			case 19:
				// A program name starting with "blastn" gets a plus/minus strand string. "tblastn"
				// contains "blastn" only at index 1, so it falls to the "NA" branch. Any other
				// program shows a signed frame, for example 2 as "+2" and -1 as "-1".
				if(output.getProgram().indexOf("blastn") == 0)
					return BlastTextFormatter.plusMinusString(blasthsp.getQueryFrame());
				else
					if(output.getProgram().indexOf("blastp") != -1 || output.getProgram().indexOf("tblastn") != -1)
						return "NA";
					else
						return (blasthsp.getQueryFrame() > 0 ? "+" : "") + blasthsp.getQueryFrame();

			case 20:
				// Same pattern for the hit, but "NA" is shown for names containing blastp or
				// blastx. For example, tblastn with hit frame 3 shows "+3".
				if(output.getProgram().indexOf("blastn") == 0)
					return BlastTextFormatter.plusMinusString(blasthsp.getHitFrame());
				else
					if(output.getProgram().indexOf("blastp") != -1 || output.getProgram().indexOf("blastx") != -1)
						return "NA";
					else
						return (blasthsp.getHitFrame() > 0 ? "+" : "") + blasthsp.getHitFrame();
			}
		}
		// Returned for columns outside 0 to 20.
		return null;
	}

	@Override
	public String getColumnName(int idx)
	{
		return headers[idx];
	}

	@Override
	public String getHeaderText()
	{
		return "Summary of HSPs from query: " + output.getQuerySequence().getName();
	}

	private String headers[];
	private final BlastOutput output;
	private ArrayList<BlastHit> hits;
	private ArrayList<BlastHsp> hsps;
}
