/*
 * Stores which positions of an aligned sequence are residues and which are gaps as a packed char
 * array plus the alignment length, and delegates every query to
 * PackedAlignedSequenceDataInterpreter with offset 0. replacePositions applies an edit through the
 * interpreter and returns an undoable edit that records only the span of packed chars that
 * changed. Undo and redo both swap that span with the stored copy, so the same step reverses
 * itself each time.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class PackedAlignedSequenceData implements AlignedSequenceData {

    private char[] data;

    /**
     * Alignment length in positions, taken from the residue array and adjusted by each edit.
     */
    private int length;

    public PackedAlignedSequenceData(boolean[] residues) {
        super();
        this.data = (char[]) PackedAlignedSequenceDataInterpreter.createPackedData(residues);
        length = residues.length;

    }

    public int getLength() {
        return length;
    }

    /**
     * Convert a position <code>a</code> in the alignment represented by this object to the corresponding position in the sequence.
     * <p>
     * If
     * <code>a</code> is to the left of a residue this is the return value, otherwise it is the bitwise complement of the last sequence position before <code>a</code>
     * 
     * @param a
     *            the alignment position
     * @return the corresponding sequence position or the bitwise complement of the last sequence position before this position.
     */
    public int getSequencePosition(int a) {
        return PackedAlignedSequenceDataInterpreter.getSequencePosition(data, length, 0, a);
    }

    public UndoableEdit replacePositions(int start, int end, boolean[] newResidues) {
        PackedAlignedSequenceDataInterpreter.ReplaceResult result = PackedAlignedSequenceDataInterpreter.replacePositions(data, length, 0, start, end, newResidues);
        // The undo is built before data is reassigned because its constructor compares the new
        // data against the outer data field, which must still hold the old array.
        final UndoableEdit undo = new ReplacePositionsUndo(data, result.newData, result.lengthChange);
        data = (char[]) result.performDataChange(data);
        length += result.lengthChange;
        return undo;
    }

    private class ReplacePositionsUndo extends AbstractUndoableEdit {

        private static final long serialVersionUID = -2226103106468905628L;
        /**
         * Bounds of the changed span in the current data; oldChars holds the other version of that
         * span.
         */
        private int startingPosition;
        private int endingPosition;
        char[] oldChars;
        int lengthChange;

        public ReplacePositionsUndo(char[] oldData, CharArrayWrapper newData, int newLengthChange) {
            super();
            lengthChange = newLengthChange;
            // The common prefix and suffix with the old array bound the changed span. With old
            // length 10, new length 8, prefix 3 and suffix 4, the span runs from 3 to 4 in the new
            // data, and oldChars takes the 3 old chars starting at index 3.
            int newDataStartingIdentity = newData.getStartingIdentity(data);
            int newDataEndingIdentity = newData.getEndingIdentity(data);
            startingPosition = newDataStartingIdentity;
            endingPosition = newData.getLength() - newDataEndingIdentity;
            // Prefix and suffix can overlap when the arrays share much content; clamping keeps the
            // span width non-negative.
            if(endingPosition < startingPosition) {
                endingPosition = startingPosition;
            }

            oldChars = new char[oldData.length - newData.getLength() + (endingPosition - startingPosition)];
            for(int i = 0; i < oldChars.length; ++i) {
                oldChars[i] = oldData[i + startingPosition];
            }

        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            makeChanges();
        }

        private void makeChanges() {
            // Equal sizes let the span be swapped in place; otherwise a new array is spliced and
            // the displaced chars become oldChars for the next call. Continuing the example, undo
            // builds a length 10 array, moves the tail to index 6 and sets endingPosition to 6.
            int sizeChange = oldChars.length - (endingPosition - startingPosition);
            if(sizeChange == 0) {
                for(int i = 0; i < oldChars.length; ++i) {
                    char tmp = oldChars[i];
                    oldChars[i] = data[i + startingPosition];
                    data[i + startingPosition] = tmp;
                }
            } else {
                char[] tmp2 = new char[endingPosition - startingPosition];
                for(int i = startingPosition; i < endingPosition; ++i) {
                    tmp2[i - startingPosition] = data[i];
                }
                char[] newData = new char[data.length + sizeChange];
                System.arraycopy(data, 0, newData, 0, startingPosition);
                System.arraycopy(oldChars, 0, newData, startingPosition, oldChars.length);
                System.arraycopy(data, endingPosition, newData, endingPosition + sizeChange, data.length - endingPosition);

                data = newData;
                endingPosition = startingPosition + oldChars.length;
                oldChars = tmp2;

            }
            // Negating lengthChange makes the next call, redo after undo or undo after redo,
            // adjust length the opposite way.
            length -= lengthChange;
            lengthChange = -lengthChange;

        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            makeChanges();
        }

        @Override
        public String toString() {
            return startingPosition + "-" + endingPosition + " -> " + oldChars.length;
        }

    }

    public boolean[] getResidues(int startAlignment, int endAlignment) {
        return PackedAlignedSequenceDataInterpreter.getResidues(data, length, 0, startAlignment, endAlignment);
    }

    public IntegerIterator getAlternatingResidueGapCountIterator() {
        return PackedAlignedSequenceDataInterpreter.getAlternatingResidueGapCountIterator(data);
    }

    public MovableIntegerIterator getSequencePositionIterator() {
        return PackedAlignedSequenceDataInterpreter.getSequencePositionIterator(data, length, 0);
    }

    @Override
    public Object clone() {
        Object result = null;
        try {
            PackedAlignedSequenceData packed = (PackedAlignedSequenceData) super.clone();
            // data is replaced by the interpreter's clone of the packed array; length is already
            // copied by super.clone.
            packed.data = (char[]) PackedAlignedSequenceDataInterpreter.clone(data);
            return packed;
        } catch(CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

}
