package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import java.util.List;

import javax.swing.table.TableModel;

/**
 * A table model over a list of sequence cutters, one cutter per row.
 */
public interface CutterListTableModel extends TableModel {

    /**
     * Adds the cutter as the last row, unless a cutter of the same name is listed already.
     */
    void addCutter(SequenceCutter cutter);

    /**
     * Removes the cutters of the given rows.
     */
    void removeCutter(int[] rows);

    /**
     * @return the cutter of the given row
     */
    SequenceCutter getCutter(int rowNumber);

    /**
     * @return the cutters, in row order
     */
    List<SequenceCutter> getAllCutters();

    /**
     * Replaces all cutters.
     */
    void setCutters(List<SequenceCutter> newCutters);
}
