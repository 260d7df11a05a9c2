/*
 * Keeps its own copy of the rows and lets the single selected row swap places with a neighbour.
 * Alongside, it records which baseline row index each view position holds. getPermutation turns
 * that record into a Permutation, and setPermutation reorders the rows and makes the current order
 * the new baseline.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * 
 * This abstract table model allows the user to move selected objects up and
 * down (in view order).
 * 
 * 
 */

public abstract class AbstractObjectMovableTableModel<R> 
        extends AbstractTableModel implements ObjectMoveableTableModel {

    private static final long serialVersionUID = -2804711880467040574L;
    
    protected final List<R> rows;
    /**
     * Entry i is the baseline index of the row now shown at position i; it starts as the identity
     * and is swapped in step with rows.
     */
    private final int[] originalIndices;
    private final ListSelectionModel selectionModel;
    
    public AbstractObjectMovableTableModel(
            List<R> rows) {
        this.selectionModel = new DefaultListSelectionModel();
        this.rows = new ArrayList<R>(rows);
        this.originalIndices = new int[rows.size()];

        for (int i=0; i<originalIndices.length; i++) {
            originalIndices[i] = i;
        }
        // Both move methods read only the minimum selection index, so one selected row is all they
        // handle.
        this.selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    @Override
    public ListSelectionModel getRowSelectionModel() {
        return selectionModel;
    }

    @Override
    public Permutation getPermutation() {
        // Inverts originalIndices so each baseline index maps to its current position; e.g. moving
        // A down twice in [A,B,C] gives [B,C,A], originalIndices [1,2,0] and inverse [2,0,1].
        int[] inversePermutation = new int[originalIndices.length];
        
        for (int i = 0; i < inversePermutation.length; i++) {
            inversePermutation[originalIndices[i]] = i;
        }
        
        return PermutationTools.getPermutation(
                inversePermutation, inversePermutation.length);
    }

    @Override
    public void setPermutation(Permutation permutation) {
        permutation.permute(rows);
        
        // The permuted order becomes the new baseline, so a later getPermutation reports only
        // moves made after this call.
        for (int i = 0; i < originalIndices.length; i++) {
            originalIndices[i] = i;
        }
        
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public final void moveSelectedDown() {
        int minSelectionIndex = selectionModel.getMinSelectionIndex(); // ASSUME: SINGLE_SELECTION
        // An empty selection gives -1 and the last row has nothing below, so both leave the model
        // unchanged.
        if (0 <= minSelectionIndex && minSelectionIndex < rows.size()-1) {
            R its = rows.get(minSelectionIndex);
            rows.set(minSelectionIndex, rows.get(minSelectionIndex+1));
            rows.set(minSelectionIndex+1, its);
            
            fireTableRowsUpdated(minSelectionIndex, minSelectionIndex + 1);
            selectionModel.setSelectionInterval(
                    minSelectionIndex+1, minSelectionIndex+1);
            
            // Swapping baseline indices with the rows keeps originalIndices matching the view
            // order.
            int otherOriginalIndex = originalIndices[minSelectionIndex];
            originalIndices[minSelectionIndex] = originalIndices[minSelectionIndex+1];
            originalIndices[minSelectionIndex+1] = otherOriginalIndex;
        }
    }

    @Override
    public final void moveSelectedUp() {
        int minSelectionIndex = selectionModel.getMinSelectionIndex(); // ASSUME: SINGLE_SELECTION
        // Skips when nothing is selected (-1) or the first row is selected.
        if (0 < minSelectionIndex && minSelectionIndex < rows.size()) {
            R its = rows.get(minSelectionIndex);
            rows.set(minSelectionIndex, rows.get(minSelectionIndex-1));
            rows.set(minSelectionIndex-1, its);
            
            fireTableRowsUpdated(minSelectionIndex-1, minSelectionIndex);
            selectionModel.setSelectionInterval(minSelectionIndex-1, minSelectionIndex-1);
            
            int otherOriginalIndex = originalIndices[minSelectionIndex];
            originalIndices[minSelectionIndex] = originalIndices[minSelectionIndex-1];
            originalIndices[minSelectionIndex-1] = otherOriginalIndex;
        }
    }
}
