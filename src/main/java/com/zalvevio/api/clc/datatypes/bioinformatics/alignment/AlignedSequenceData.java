package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;

import javax.swing.undo.UndoableEdit;

/**
 * Where the residues and the gaps of one sequence lie in an alignment: maps alignment positions to
 * sequence positions.
 */
public interface AlignedSequenceData extends Cloneable {

    /**
     * @return the number of alignment positions.
     */
    int getLength();

    /**
     * @return the position in the sequence of the residue at, or last before, the alignment
     *         position.
     */
    int getSequencePosition(int alignmentPosition);

    /**
     * Replaces the alignment positions from startPos to endPos with the given residue (true) and
     * gap (false) positions.
     *
     * @return an edit that undoes the change
     */
    UndoableEdit replacePositions(int startPos, int endPos, boolean[] newIndices);

    /**
     * @return for each alignment position from start to end, true for a residue and false for a gap.
     */
    boolean[] getResidues(int start, int end);

    /**
     * @return the lengths of the runs of residues and gaps, alternating, starting with residues.
     */
    IntegerIterator getAlternatingResidueGapCountIterator();

    /**
     * @return an iterator over the sequence positions of the alignment positions.
     */
    MovableIntegerIterator getSequencePositionIterator();

    Object clone();
}
