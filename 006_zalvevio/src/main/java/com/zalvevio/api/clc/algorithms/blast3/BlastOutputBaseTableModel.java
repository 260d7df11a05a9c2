/*
 * Flattens the last iteration of a BLAST output into one row per HSP. The constructor fills two
 * parallel lists in which each hit is repeated once per HSP, so row i pairs hits.get(i) with
 * hsps.get(i). Columns 0–3 read the hit and columns 4–20 read the HSP. Coverage and the
 * frame/strand text are computed on each read, the latter from the output's program name.
 */
package com.zalvevio.api.clc.algorithms.blast3;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastIteration;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastTextFormatter;
import com.zalvevio.api.clc.search.GenbankToolsBase;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.util.ArrayList;

public final class BlastOutputBaseTableModel implements ClcTableModel {
	
	private final BlastOutput out;
	private ArrayList<BlastHit> hits;
	/**
	 * Parallel to hits; both lists always have the same size and are indexed by row.
	 */
	private ArrayList<BlastHsp> hsps;
	
	private String[] headers = {"Query sequence",
			                     "Hit",
			                     "Id", 
	                             "Description", 
	                             "E-value", 
	                             "Score", 
	                             "Bit score", 
	                             "HSP start", 
	                             "HSP end", 
	                             "HSP length", 
	                             "Query start", 
	                             "Query end", 
	                             "Overlap", 
	                             "Identity", 
	                             "%Identity", 
	                             "Positive", 
	                             "%Positive", 
	                             "Gaps", 
	                             "%Gaps", 
	                             "Query frame/strand", 
	                             "HSP frame/strand"};
	
	/***
	 * <p><strong>Note</strong>: Returned table column indices are zero-based.
	 * The table has one row per HSP of every hit in the last iteration.
	 * 
	 * @param output
	 */
	public BlastOutputBaseTableModel (BlastOutput output) {

		this.out = output;
		this.hits = new ArrayList<BlastHit> ();
		this.hsps = new ArrayList<BlastHsp> ();
		
		BlastIteration bi = out.getLastIteration ();
		BlastHit hit, bis[] = bi.getHits ();
		BlastHsp hsp, bhs[];
		
		for (int i = 0; i < bis.length; i++) {
			hit = bis[i];
			bhs = hit.getHsps ();
			for (int j = 0; j < bhs.length; j++) {
				hsp = bhs[j];
				// A hit with three HSPs yields three rows sharing the same hit; a hit with no HSPs
				// yields no row.
				this.hits.add (hit);
				this.hsps.add (hsp);
			}
		}
		
	}
	
	public ArrayList<BlastHit> getHits () {
		return this.hits;
	}
	
	public ArrayList<BlastHsp> getHsps () {
		return this.hsps;
	}
	
	public int getRowCount () {
		
		// Equals the total number of HSPs over all hits, since both lists grow together.
		return hits.size ();
		
	}
	
	public int getColumnCount () {
		
		return headers.length;
		
	}

	
	public String getHeaderText() {
		
		return "Summary of HSPs from query: " + out.getQuerySequence ().getName ();
		
	}
	
	public Object getValueAt (int row, int column){
		if (column < 4) {
			BlastHit h = hits.get (row);
			switch (column) {
		 	// Query identifier.
			case 0: return out.getQuerySequence ().getName ();
		 	// Blast Hit name (ACC).
			case 1: return h.getAccession ();
			// Blast Hit ID.
			case 2:
				String id = GenbankToolsBase.getIdFromIdString (h.getId ());
				if (id == null) id = "not available";
				return id;
			// Blast Hit description
			case 3: return h.getDef();
			}
		} else {			
			BlastHsp h = hsps.get (row);
			switch (column) {
			// E-value.
			case 4: return h.getEvalue ();
			// Score.
			case 5: return h.getScore ();
			// Bit Score.
			case 6: return h.getBitScore ();
			// HSP start.
			case 7: return h.getHitFrom();
			// HSP end.
			case 8: return h.getHitTo ();
			// HSP length.
			case 9: return (double) h.getHitLength ();
			// Query start.
			case 10: return h.getQueryFrom ();
			// Query end.
			case 11: return h.getQueryTo ();
			// %HSP query coverage.
			case 12: return ((double) h.getHitLength ()) / out.getQueryLen () * 100;
			// Identity.
			case 13: return h.getIdentity ();
			// %Identity.
			case 14: return h.getIdentityPercent ();
			// Positive.
			case 15: return h.getPositive ();
			// %Positive.
			case 16: return h.getPositivePercent ();
			// Gaps.
			case 17: return h.getGaps ();
			// %Gaps.
			case 18: return h.getGapsPercent ();
			// Query frame/strand
			case 19:
				// indexOf(...) == 0 means the name starts with "blastn", so "tblastn" (index 1)
				// skips this branch and, since it contains "tblastn", ends in "NA"; names with
				// neither "blastp" nor "tblastn" show a signed frame.
				if (out.getProgram ().indexOf ("blastn") == 0) {
					return BlastTextFormatter.plusMinusString (h.getQueryFrame ());
				} else if (out.getProgram ().indexOf ("blastp") == -1 && 
						 out.getProgram ().indexOf ("tblastn") == -1) {					
					// Positive frames get a leading "+", e.g. 2 becomes "+2"; negative ones keep
					// their own sign and 0 stays "0".
					return (h.getQueryFrame () > 0 ? "+" : "") + h.getQueryFrame ();					
				} else {
					return "NA";
				}
			// Hit strand/frame
			case 20:
				// Same choice for the hit side, but here "blastx" rather than "tblastn" gives
				// "NA", so tblastn output shows a signed hit frame such as "-3".
				if (out.getProgram ().indexOf ("blastn") == 0) {
					return BlastTextFormatter.plusMinusString (h.getHitFrame ());
				} else if (out.getProgram ().indexOf ("blastp") == -1 && 
						 out.getProgram ().indexOf ("blastx") == -1) {					
					return (h.getHitFrame () > 0 ? "+" : "") + h.getHitFrame ();					
				} else {
					return "NA";
				}
			}
		}
		
		// Reached for any column outside 0–20.
		return null;
		
	}
	

	
	public String getColumnName(int column){
	
		return headers [column];
		
	}
}
