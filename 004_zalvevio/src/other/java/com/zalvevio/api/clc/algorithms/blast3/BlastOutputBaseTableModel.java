/*
 * Builds a table with one row per HSP of the last BLAST iteration. The constructor flattens hits
 * and their HSPs into two lists of equal length, repeating a hit once for each HSP. For each row,
 * getValueAt takes columns 0 to 3 from the hit and columns 4 to 20 from the HSP. The overlap and
 * frame/strand columns are derived from the HSP and the output's program name and query length.
 */
package com.zalvevio.api.clc.algorithms.blast3;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastTextFormatter;
import com.zalvevio.api.clc.search.GenbankToolsBase;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.util.ArrayList;

/**
 * Tablemodel for blast output.
 */

public final class BlastOutputBaseTableModel implements ClcTableModel {

	private String[] headers = {
        "Query sequence",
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
        "HSP frame/strand"
    };
    private final BlastOutput output;
    private ArrayList<BlastHit> hits;
    /**
     * Stays parallel to hits. A hit with three HSPs fills three consecutive rows, each holding the
     * same hit but a different HSP.
     */
    private ArrayList<BlastHsp> hsps;

    /**
     * Create the model on the basis of the result in a Blast output.
     * @param blastOutput blast output to show
     */
	public BlastOutputBaseTableModel(BlastOutput blastOutput) {
        output = blastOutput;
        hits = new ArrayList<BlastHit>();
        hsps = new ArrayList<BlastHsp>();
        BlastHit[] bhs = output.getLastIteration().getHits();
        for (int i = 0; i < bhs.length; ++i) {
            BlastHit bh = bhs[i];
            BlastHsp[] bhsps = bh.getHsps();
            // A hit with no HSPs adds nothing to either list, so it gets no row.
            for (int j = 0; j < bhsps.length; ++j) {
                BlastHsp bhsp = bhsps[j];
                hits.add(bh);
                hsps.add(bhsp);
            }
        }
    }

    /**
     * Gets the hits shown in this table model.
     * @return list of hits, one per row
     */
    public ArrayList<BlastHit> getHits() {
        return hits;
    }

    /**
     * Return the HSPs shown in this table model.
     * @return list of HSPs, one per row
     */
    public ArrayList<BlastHsp> getHsps() {
        return hsps;
    }

    @Override
    public int getRowCount() {
        return hits.size();
    }

    @Override
    public int getColumnCount() {
        return headers.length;
    }

    @Override
    public String getHeaderText() {
        return "Summary of HSPs from query: "+ output.getQuerySequence().getName();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex < 4) {
            BlastHit bh = hits.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return output.getQuerySequence().getName();
                case 1:
                    return bh.getAccession();
                case 2:
                    String id = GenbankToolsBase.getIdFromIdString(bh.getId());
                    if (id == null)
                        id = "not available";
                    return id;
                case 3:
                    return bh.getDef();
            }
        } else {
            BlastHsp bhsp = hsps.get(rowIndex);
            switch (columnIndex) {
                case 4:
                    return bhsp.getEvalue();
                case 5:
                    return bhsp.getScore();
                case 6:
                    return bhsp.getBitScore();
                case 7:
                    return bhsp.getHitFrom();
                case 8:
                    return bhsp.getHitTo();
                case 9:
                    // Boxed as a Double rather than the getter's own type, so this column's value
                    // is a Double.
                    return (double) bhsp.getHitLength();
                case 10:
                    return bhsp.getQueryFrom();
                case 11:
                    return bhsp.getQueryTo();
                case 12:
                    // Overlap
                    return Math.abs(bhsp.getHitTo() - bhsp.getHitFrom() + 1) / (double) output.getQueryLen() * 100.0D;
                case 13:
                    return bhsp.getIdentity();
                case 14:
                    return bhsp.getIdentityPercent();
                case 15:
                    return bhsp.getPositive();
                case 16:
                    return bhsp.getPositivePercent();
                case 17:
                    return bhsp.getGaps();
                case 18:
                    return bhsp.getGapsPercent();
                case 19:
                    // A program name that starts with "blastn" gets a plus/minus strand string.
                    // Otherwise a name containing "blastp" or "tblastn" gets "NA". Any other
                    // program gets the signed frame, so 2 shows "+2", -1 shows "-1" and 0 shows
                    // "0". "tblastn" skips the first branch because its index of "blastn" is 1,
                    // not 0.
                    if (output.getProgram().indexOf("blastn") == 0)
                        return BlastTextFormatter.plusMinusString(bhsp.getQueryFrame());
                    else
                        if (output.getProgram().indexOf("blastp") != -1 || output.getProgram().indexOf("tblastn") != -1)
                            return "NA";
                        else
                            return (bhsp.getQueryFrame() <= 0 ? "" : "+") + bhsp.getQueryFrame();
                case 20:
                    // Same scheme for the hit side. Here "NA" is returned for any program name
                    // that contains "blastp" or "blastx".
                    if (output.getProgram().indexOf("blastn") == 0)
                        return BlastTextFormatter.plusMinusString(bhsp.getHitFrame());
                    else
                        if (output.getProgram().indexOf("blastp") != -1 || output.getProgram().indexOf("blastx") != -1)
                            return "NA";
                        else
                            return (bhsp.getHitFrame() <= 0 ? "" : "+") + bhsp.getHitFrame();
            }

        }
        // A column above 20 reaches this point and returns null. A negative column does too,
        // because it falls through the first switch.
        return null;
    }

    @Override
    public String getColumnName(int column) {
        // A column outside 0 to 20 throws ArrayIndexOutOfBoundsException.
        return headers[column];
    }
}
