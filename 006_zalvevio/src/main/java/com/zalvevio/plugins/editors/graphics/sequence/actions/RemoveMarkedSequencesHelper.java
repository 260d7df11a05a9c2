/*
 * Validates deletion of marked sequences and collects their indices, with mark visibility,
 * sequence count and per-index marked state supplied by subclasses. isMarked receives only an
 * index, so subclasses resolve it against the same object that was passed in.
 */
package com.zalvevio.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.clc.plugins.editors.sequencelist.SequenceContainerEditorTools;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.List;

public abstract class RemoveMarkedSequencesHelper<T extends ClcObject> {

    protected abstract boolean isMarksVisible();

    protected abstract int getSequenceCount(T object);

    protected abstract boolean isMarked(int index);

    public String validateCanDeleteMarked(T object) {
        if (!isMarksVisible()) {
            return "Marks not shown";
        }

        int n = getSequenceCount(object);
        int markedCount = 0;

        for (int i = 0; i < n; i++) {
            if (isMarked(i)) {
                markedCount++;
            }
        }

        // This check runs before the zero case, so an empty container (n of 0) gets the
        // cannot-remove-all message, not No marked sequences.
        if (markedCount == n) {
            return SequenceContainerEditorTools.getCannotRemoveAllSequencesMessage();
        }
        if (markedCount == 0) {
            return "No marked sequences";
        }

        // Null means deletion may proceed; any string is the reason it may not.
        return null;
    }

    public int[] getMarkedSequenceIndices(T object) {
        int n = getSequenceCount(object);

        List<Integer> markedList = new ArrayList<>();

        for (int i = 0; i < n; i++) {
            if (isMarked(i)) {
                markedList.add(i);
            }
        }

        int[] markedArray = new int[markedList.size()];

        for (int i = 0; i < markedList.size(); i++) {
            markedArray[i] = markedList.get(i);
        }

        return markedArray;
    }

}
