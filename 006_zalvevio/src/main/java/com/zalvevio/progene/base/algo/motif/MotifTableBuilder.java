/*
 * Accumulates one table row per motif hit, across any number of sequences, and produces the
 * finished table on request.
 */
package com.zalvevio.progene.base.algo.motif;

import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.SequenceWrapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.io.Serializable;
import java.util.List;

public class MotifTableBuilder {

    private static final String TABLE_HEADER = "Motif Search Table";
    private static final String TABLE_NAME = "Motif Search Table";
    private GeneralClcTabular.Builder tableBuilder;
    private int columnCount;

    public MotifTableBuilder() {
        String[] columnNames = getColumnNames();
        // Row arrays are sized from the header, so the data indexes must follow the column order.
        columnCount = columnNames.length;
        tableBuilder = GeneralClcTabular.createBuilder(TABLE_HEADER, TABLE_NAME, columnNames);
    }

    private String[] getColumnNames() {
        return new String[]{
                "Sequence",
                "Start",
                "End",
                "Match",
                "Length of Match",
                "Accuracy (%)",
                "Strand",
                "Description"
        };
    }

    public void appendFeaturesToTable(ClcObject object, List<SequenceWrapper> seqWrappers) {
        for (SequenceWrapper wrapper : seqWrappers) {
            Serializable[] data = new Serializable[columnCount];
            data[0] = wrapper.getSequenceName();
            // Start is shifted to 1-based while End is kept as is, so a regex hit from 0-based 4
            // up to exclusive 7 shows Start 5 and End 7. The Region passed with the row keeps the
            // raw positions.
            data[1] = wrapper.getStartPosition() + 1;
            data[2] = wrapper.getEndPosition();
            String matchString = wrapper.getMatchString();
            data[3] = matchString;
            data[4] = matchString.length();
            // Accuracy is stored as a scaled double, e.g. 0.957 gives 95.7, unlike the truncated
            // feature annotation.
            data[5] = wrapper.getAccuracy() * 100;
            data[6] = wrapper.isReverse() ? "Minus" : "Plus";
            data[7] = wrapper.getDescription();
            Region region = new Region(wrapper.getStartPosition(), wrapper.getEndPosition());
            tableBuilder.addRow(object, region, data);
        }
    }

    public GeneralClcTabular finish() {
        GeneralClcTabular table = tableBuilder.finish();
        return table;
    }
}
