/*
 * Builds a table with one row per hit from the last iteration of a BLAST output, plus one summary
 * per hit folded from that hit's HSPs. The constructor walks every hit once and fills two lists in
 * step, so row i reads hits.get(i) for columns 0–3 and hitSummaries.get(i) for columns 4–11.
 * Column names come from headersHead followed by headersTail. The query name is read from the
 * output on each call rather than stored.
 */
package com.zalvevio.api.clc.algorithms.blast3;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastIteration;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.search.GenbankToolsBase;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.util.ArrayList;

public class BlastOutputBaseHitTableModel implements ClcTableModel {
	
	private final BlastOutput out;
	/**
	 * Parallel to hitSummaries: the same index holds a hit and its summary, so both must be
	 * changed together.
	 */
	private ArrayList<BlastHit> hits;
	private ArrayList<HitSummary> hitSummaries;
	
	/***
	 * Helping class that contains summaries of hit data from several HSPs.
	 *
	 */
	private class HitSummary {
		
		public double totalScore;
		public double maxScore;
		public double eValue;
		public double bitScore;
		public double identity;
		public double pIdentity;
		public double positive;
		public double pPositive;
		
		public HitSummary () {
			totalScore = 0.0;
			maxScore = 0.0;
			// eValue starts at Double.MAX_VALUE so the first Math.min takes the HSP's value; a hit
			// with no HSPs keeps MAX_VALUE here and 0.0 in every other field.
			eValue = Double.MAX_VALUE;
			bitScore = 0.0;
			identity = 0.0;
			pIdentity = 0.0;
			positive = 0.0;
			pPositive = 0.0;
		}
	}
	
	private String[] headersHead = {"Query sequence",
			                         "Hit",
			                         "Id", 
	                                 "Description"};
	
	private String[] headersTail = {"Total score", 
			                        "Max score", 
			                        "Min E-value", 
	                                "Max bit score", 
	                                "Max Identity", 
	                                "Max %Identity", 
	                                "Max Positive", 
	                                "Max %Positive"};
		
	
	/***
	 * <p><strong>Note</strong>: Returned table column indices are zero-based.
	 * The <em>totalScore</em> value is the sum of HSP scores per hit and
	 * <em>maxScore</em> the maximum HSP score. <em>eValue</em> is minimum HSP E-value, <em>bitScore</em> the maximum 
	 * HSP bit scores, <em>identity</em>, <em>%identity</em>, <em>positive</em>
     * and <em>%positive</em> are maximum values for HSP in this hit.
	 * 
	 * @param output
	 */
	public BlastOutputBaseHitTableModel (BlastOutput output) {

		this.out = output;
		this.hits = new ArrayList<BlastHit> ();
		this.hitSummaries = new ArrayList<HitSummary> ();
		
		// Only the last iteration is read; hits from earlier iterations never appear in the table.
		BlastIteration bi = out.getLastIteration ();
		BlastHit hit, bis[] = bi.getHits ();
		BlastHsp hsp, bhs[];
		HitSummary hitSummary;
		
		for (int i = 0; i < bis.length; i++) {
			hit = bis[i];
			bhs = hit.getHsps ();
			hitSummary = new HitSummary ();
			for (int j = 0; j < bhs.length; j++) {
				hsp = bhs[j];
				// Example: HSP scores 50 and 30 give totalScore 80 and maxScore 50.
				hitSummary.totalScore += hsp.getScore ();
				hitSummary.maxScore = Math.max (hitSummary.maxScore, hsp.getScore ());
				hitSummary.eValue = Math.min (hitSummary.eValue, hsp.getEvalue ());
				hitSummary.bitScore = Math.max (hitSummary.bitScore, hsp.getBitScore ());
				hitSummary.identity = Math.max (hitSummary.identity, hsp.getIdentity ());
				hitSummary.pIdentity = Math.max (hitSummary.pIdentity, hsp.getIdentityPercent ());
				hitSummary.positive = Math.max (hitSummary.positive, hsp.getPositive ());
				hitSummary.pPositive = Math.max (hitSummary.pPositive, hsp.getPositivePercent ());
			}
			// Added even when the hit has no HSPs, so the row count always equals the number of
			// hits in the last iteration.
			this.hits.add (hit);
			this.hitSummaries.add (hitSummary);
		}
		
	}
	
	/**
	 * Returns the internal list itself; changing it changes getRowCount without updating
	 * hitSummaries.
	 */
	public ArrayList<BlastHit> getHits () {
		return this.hits;
	}
	
	public int getRowCount () {		
		return hits.size ();		
	}
	
	public int getColumnCount () {		
		// 4 + 8 = 12 columns, matching the cases 0–11 in getValueAt.
		return headersHead.length + headersTail.length;		
	}

	
	public String getHeaderText() {		
		return "Summary of hits from query: " + out.getQuerySequence ().getName ();		
	}
	
	public Object getValueAt (int row, int column){
		// 4 is the length of headersHead; any column below it, negative ones included, uses the
		// hit rather than the summary.
		if (column < 4) {
			BlastHit h = hits.get (row);
			switch (column) {
		 	// Query identifier.
			case 0: return out.getQuerySequence ().getName ();
		 	// Blast Hit name (ACC).
			case 1: return h.getAccession ();
			// Blast Hit ID.
			case 2:
				// When no id can be parsed from the hit's id string, the cell shows "not
				// available".
				String id = GenbankToolsBase.getIdFromIdString (h.getId ());
				if (id == null) id = "not available";
				return id;
			// Blast Hit description
			case 3: return h.getDef();
			}
		} else {			
			HitSummary h = hitSummaries.get (row);
			switch (column) {
			case 4: return h.totalScore;
			case 5: return h.maxScore;
			case 6: return h.eValue;
			case 7: return h.bitScore;
			case 8: return h.identity;
			case 9: return h.pIdentity;
			case 10: return h.positive;
			case 11: return h.pPositive;
			}
		}
		
		// Reached for any column outside 0–11, including negative ones.
		return null;		
	}
	

	
	public String getColumnName(int column){	
		if (column < headersHead.length) return headersHead [column];	
		// Columns from 4 index into the tail, e.g. column 6 gives headersTail[2], "Min E-value".
		return headersTail [column - headersHead.length];	
	}
}
