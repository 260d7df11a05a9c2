/*
 * Builds a summary table with one row per hit of the last BLAST iteration. The constructor walks
 * every hit's HSPs once and stores an aggregate per hit in a list kept at the same index as the
 * hit list. For each row, getValueAt reads columns 0 to 3 from the hit and columns 4 to 11 from
 * its aggregate. Column names come from joining the two header arrays.
 */
package com.zalvevio.api.clc.algorithms.blast3;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.search.GenbankToolsBase;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.util.ArrayList;

/**
 * Table model to show summary information about all hits in a blast iteration.
 */
public class BlastOutputBaseHitTableModel implements ClcTableModel {
    
    /**
     * Aggregated info about HSPs of a hit.
     */
	private class HitSummary {
		/**
		 * totalScore is a sum over the hit's HSPs. Every other field keeps the maximum, except
		 * eValue, which keeps the minimum. For example, HSP scores 50 and 30 give totalScore 80
		 * and maxScore 50.
		 */
		public double totalScore;
		public double maxScore;
		public double eValue;
		public double bitScore;
		public double identity;
		public double pIdentity;
		public double positive;
		public double pPositive;
    	
        /**
         * Create HitSummary with default values
         */
		public HitSummary() {
            // Starting at Double.MAX_VALUE makes the first Math.min take the HSP's E-value. The
            // other fields start at 0.0, so a hit with no HSPs shows 0 for every maximum and
            // Double.MAX_VALUE as its E-value.
            eValue = Double.MAX_VALUE;
        }
    }
    
    private String[] headersHead = {"Query sequence","Hit", "Id","Description"};
    /**
     * The order must match cases 4 to 11 in getValueAt, because headersTail[k] names column 4 + k.
     */
    private String[] headersTail = {
        "Total score",
        "Max score",
        "Min E-value",
        "Max bit score",
        "Max Identity",
        "Max %Identity",
        "Max Positive",
        "Max %Positive"
    };
    private final BlastOutput output;
    private ArrayList<BlastHit> hits;
    /**
     * Index i holds the aggregate for hits.get(i). Both lists are filled together in the
     * constructor, so they always have the same size.
     */
    private ArrayList<HitSummary> hitSummaries;

    /**
     * Create the model on the basis of the result in a Blast output.
     */
    public BlastOutputBaseHitTableModel(BlastOutput output) {
        this.output = output;
        hits = new ArrayList<BlastHit>();
        hitSummaries = new ArrayList<HitSummary>();
        // Only the last iteration is read. Hits from earlier iterations never appear in the table.
        BlastHit[] bhs = this.output.getLastIteration().getHits();
        for (int i = 0; i < bhs.length; ++i) {
            BlastHit bh = bhs[i];
            BlastHsp[] bhsps = bh.getHsps();
            HitSummary hs = new HitSummary();
            for (int j = 0; j < bhsps.length; ++j) {
                BlastHsp bhsp = bhsps[j];
                hs.totalScore += bhsp.getScore();
                hs.maxScore = Math.max(hs.maxScore, bhsp.getScore());
                hs.eValue = Math.min(hs.eValue, bhsp.getEvalue());
                hs.bitScore = Math.max(hs.bitScore, bhsp.getBitScore());
                hs.identity = Math.max(hs.identity, bhsp.getIdentity());
                hs.pIdentity = Math.max(hs.pIdentity, bhsp.getIdentityPercent());
                hs.positive = Math.max(hs.positive, bhsp.getPositive());
                hs.pPositive = Math.max(hs.pPositive, bhsp.getPositivePercent());
            }
            hits.add(bh);
            hitSummaries.add(hs);
        }
    }

    /**
     * Get access to the underlying hits.
     */
    public ArrayList<BlastHit> getHits() {
        // Returns the model's own list, so changes to it change the rows the table shows.
        return hits;
    }
    
    @Override
    public int getRowCount() {
        return hits.size();
    }

    @Override
    public int getColumnCount() {
        return headersHead.length+headersTail.length;
    }

    @Override
    public String getHeaderText() {
        return "Summary of hits from query: "+ output.getQuerySequence().getName(); 
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Columns below 4 describe the hit itself. All higher columns come from the precomputed
        // aggregate for the same row.
        if (col < 4) {
            BlastHit bh = hits.get(row);
            switch (col) {
                case 0:
                    return output.getQuerySequence().getName();
                case 1:
                    return bh.getAccession();
                case 2:              
                    // When no id can be extracted from the hit's id string, the cell shows "not
                    // available" instead of null.
                    String id = GenbankToolsBase.getIdFromIdString(bh.getId());
                    if (id == null)
                        id = "not available";
                    return id;
                case 3:
                    return bh.getDef();
            }
        } else {
            HitSummary hs = hitSummaries.get(row);
            switch (col) {
                case 4:
                    return hs.totalScore;
                case 5:
                    return hs.maxScore;
                case 6:
                    return hs.eValue;
                case 7:
                    return hs.bitScore;
                case 8:
                    return hs.identity;
                case 9:
                    return hs.pIdentity;
                case 10:
                    return hs.positive;
                case 11:
                    return hs.pPositive;
                
            }
        }
        // Any column with no matching case, such as 12 or a negative index, yields null.
        return null;
    }
    
    @Override
    public String getColumnName(int col) {
        // Maps the column across both arrays. For example, column 5 gives headersTail[5 - 4],
        // which is "Max score".
        if (col<headersHead.length) 
            return headersHead[col];
        else
            return headersTail[col-headersHead.length];
    }
}
