/*
 * Table model with one row per hit of the last BLAST iteration, summarizing all of that hit's
 * HSPs. The constructor fills two parallel lists, hits and hitSummaries, sharing the same index.
 * getValueAt reads columns 0 to 3 from the hit and columns 4 to 11 from its summary, in the order
 * of headersTail.
 */
package com.zalvevio.api.clc.algorithms.blast3;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.search.GenbankToolsBase;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.util.ArrayList;

public class BlastOutputBaseHitTableModel implements ClcTableModel
{

	public BlastOutputBaseHitTableModel(BlastOutput blastoutput)
	{
		headersHead = (new String[]{"Query sequence", "Hit", "Id", "Description"});
		headersTail = (new String[]{"Total score", "Max score", "Min E-value", "Max bit score", "Max Identity", "Max %Identity", "Max Positive", "Max %Positive"});
		output = blastoutput;
		hits = new ArrayList<BlastHit>();
		hitSummaries = new ArrayList<HitSummary>();
		// Only the last iteration's hits are shown. Hits from earlier iterations are ignored.
		BlastHit blasthit[] = output.getLastIteration().getHits();
		for(int i = 0; i < blasthit.length; i++)
		{
			BlastHit blasthit1 = blasthit[i];
			BlastHsp blasthsp[] = blasthit1.getHsps();
			HitSummary hitsummary = new HitSummary();
			for(int j = 0; j < blasthsp.length; j++)
			{
				BlastHsp blasthsp1 = blasthsp[j];
				// Scores are summed, the e-value keeps the minimum, and every other field keeps
				// the maximum. For example, HSP scores 50 and 30 with e-values 1e-5 and 1e-3 give
				// total 80, max 50 and e-value 1e-5.
				hitsummary.totalScore += blasthsp1.getScore();
				hitsummary.maxScore = Math.max(hitsummary.maxScore, blasthsp1.getScore());
				hitsummary.eValue = Math.min(hitsummary.eValue, blasthsp1.getEvalue());
				hitsummary.bitScore = Math.max(hitsummary.bitScore, blasthsp1.getBitScore());
				hitsummary.identity = Math.max(hitsummary.identity, blasthsp1.getIdentity());
				hitsummary.pIdentity = Math.max(hitsummary.pIdentity, blasthsp1.getIdentityPercent());
				hitsummary.positive = Math.max(hitsummary.positive, blasthsp1.getPositive());
				hitsummary.pPositive = Math.max(hitsummary.pPositive, blasthsp1.getPositivePercent());
			}

			// Both lists grow together, so a row index selects a matching hit and summary.
			hits.add(blasthit1);
			hitSummaries.add(hitsummary);
		}

	}

	public ArrayList<BlastHit> getHits()
	{
		return hits;
	}

	@Override
	public int getRowCount()
	{
		return hits.size();
	}

	@Override
	public int getColumnCount()
	{
		return headersHead.length + headersTail.length;
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		// Columns below 4 come from the hit itself. The rest come from the precomputed summary.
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
				// A null id result is shown as "not available" instead of an empty cell.
				String s = GenbankToolsBase.getIdFromIdString(blasthit.getId());
				if(s == null)
					s = "not available";
				return s;

			case 3:
				return blasthit.getDef();
			}
		} else
		{
			HitSummary hitsummary = hitSummaries.get(row);
			switch(column)
			{
			case 4:
				return new Double(hitsummary.totalScore);

			case 5:
				return new Double(hitsummary.maxScore);

			case 6:
				return new Double(hitsummary.eValue);

			case 7:
				return new Double(hitsummary.bitScore);

			case 8:
				return new Double(hitsummary.identity);

			case 9:
				return new Double(hitsummary.pIdentity);

			case 10:
				return new Double(hitsummary.positive);

			case 11:
				return new Double(hitsummary.pPositive);
			}
		}
		// Reached for any column outside 0 to 11.
		return null;
	}

	@Override
	public String getColumnName(int idx)
	{
		// Maps a combined index onto the two header arrays. For example, idx 6 gives
		// headersTail[2], "Min E-value".
		if(idx < headersHead.length)
			return headersHead[idx];
		else
			return headersTail[idx - headersHead.length];
	}

	@Override
	public String getHeaderText()
	{
		return "Summary of hits from query: " + output.getQuerySequence().getName();
	}

	private String headersHead[];
	private String headersTail[];
	private final BlastOutput output;
	private ArrayList<BlastHit> hits;
	private ArrayList<HitSummary> hitSummaries;

	private class HitSummary
	{

		public double totalScore;
		public double maxScore;
		public double eValue;
		public double bitScore;
		public double identity;
		public double pIdentity;
		public double positive;
		public double pPositive;

		private HitSummary()
		{
			// Starts at Double.MAX_VALUE so the first Math.min takes the first HSP's e-value. A
			// hit with no HSPs keeps this value, and all its other fields stay zero.
			eValue = 1.7976931348623157E+308D;
		}

	}

}
