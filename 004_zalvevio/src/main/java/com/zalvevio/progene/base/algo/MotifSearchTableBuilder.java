/*
 * Converts match wrappers into rows of an eight-column table. Each addMatchRows call appends one
 * row per match, anchored to the match's region on the given object. buildTable then finishes the
 * builder once all rows are in.
 */
package com.zalvevio.progene.base.algo;

import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.SequenceWrapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.io.Serializable;
import java.util.List;

public class MotifSearchTableBuilder
{
    private GeneralClcTabular.Builder builder;
    /**
     * Taken from the column-name array so every row array has exactly one slot per column.
     */
    private int nCol;

    public MotifSearchTableBuilder()
    {
        String[] colNames = columnNames();
        nCol = colNames.length;
        builder = GeneralClcTabular.createBuilder( "Motif Search Table", "Motif Search Table", colNames );
    }

    private String[] columnNames()
    {
        return new String[]{ "Sequence", "Start", "End", "Match", "Length of Match", "Accuracy (%)", "Strand", "Description" };
    }

    public void addMatchRows( ClcObject seq, List< SequenceWrapper > matches )
    {
        for( SequenceWrapper match : matches ) {

            Serializable[] row = new Serializable[nCol];
            row[0] = match.getSequenceName();
            // The start is shown 1-based and the end is left as is. For example, a match at 0 to 3
            // displays as 1 to 3.
            row[1] = match.getStartPosition() + 1;
            row[2] = match.getEndPosition();
            String matchString = match.getMatchString();
            row[3] = matchString;
            row[4] = matchString.length();
            // Converts the fraction to a percentage, so 0.75 is shown as 75.0.
            row[5] = match.getAccuracy() * 100;
            row[6] = match.isReverse() ? "Minus" : "Plus";
            row[7] = match.getDescription();
            
            // The anchor keeps the raw, unshifted positions, unlike the displayed start.
            Region anchor = new Region( match.getStartPosition(), match.getEndPosition() );
            builder.addRow( seq, anchor,  row );
        }
    }

    public GeneralClcTabular buildTable()
    {
        // Call this only after every addMatchRows call has been made.
        return builder.finish();
    }
}
