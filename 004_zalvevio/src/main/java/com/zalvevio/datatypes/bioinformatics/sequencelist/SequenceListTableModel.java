/*
 * Presents a sequence list as a table with one row per sequence and ten fixed columns. Each cell
 * lookup fetches the row's sequence afresh from the list. Columns that need full Sequence metadata
 * give null for rows that are only basic sequences.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

final class SequenceListTableModel implements ClcTableModel {

    /**
     * Maximum number of symbols shown in the "Start of sequence" column.
     */
    private final int previewLength = 50;
    private final SequenceList sequenceList;
    private final String[] columnNames = {"Name", "Modified", "Description", "Size", "Accession", "Start of sequence", "Latin name", "Taxonomy", "Common name", "Linear"};

    public SequenceListTableModel(SequenceList sequenceList) {
        this.sequenceList = sequenceList;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // An index outside 0 to 9 throws ArrayIndexOutOfBoundsException.
        return columnNames[columnIndex];
    }

    @Override
    public String getHeaderText() {
        return "Sequence list: " + sequenceList.getName();
    }

    @Override
    public int getRowCount() {
        return sequenceList.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        BasicSequence seq = sequenceList.asIoListofBasicSequences().get(rowIndex);
        Sequence fullSequence;
        if (seq instanceof Sequence) {
            fullSequence = (Sequence) seq;
        } else {
            fullSequence = null;
        }
        // Case numbers must match the order of columnNames; an index outside the switch falls
        // through to null.
        switch (columnIndex) {
            case 0:
                return seq.getName();
            case 1:
                return fullSequence == null ? null : fullSequence.getHistory().getLastModified();
            case 2:
                return fullSequence == null ? null : fullSequence.getDescription();
            case 3:
                return seq.getLength();
            case 4:
                return fullSequence == null ? null : fullSequence.getAccession();
            case 5:
                // Shows at most previewLength symbols: a 30-symbol sequence is shown whole, while
                // a 200-symbol one shows only symbols 0 to 50.
                return AlphabetTools.convertToString(seq.getSymbols(0, seq.getLength() < previewLength ? seq.getLength() : previewLength), seq.getAlphabet());
            case 6:
                return fullSequence == null ? null : fullSequence.getLatinName();
            case 7:
                return fullSequence == null ? null : fullSequence.getTaxonomy();
            case 8:
                return fullSequence == null ? null : fullSequence.getCommonName();
            case 9:
                // Full sequences show "Linear" or "Circular"; basic sequences give null.
                return fullSequence == null ? null : fullSequence.isLinear() ? "Linear" : "Circular";
        }
        return null;
    }
}
