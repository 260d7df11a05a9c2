/*
 * Defines the menu action that reorders a sequence list by each sequence's marked state in the
 * editor. Its getPermutation hands MultiSequencePermutations a sequence count and an
 * index-to-marked test that reads the editor.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.plugins.editors.graphics.sequence.actions.MultiSequencePermutations;

/**
 * Sorts the sequences of a sequence list by their marked status in the editor.
 */
public class SortSequenceListByMarkedAction extends AbstractSortSequenceListAction {
    private static final long serialVersionUID = 1;
    public static final String PLUGIN_GROUP = "free";
    /**
     * Returned by getClassKey as this action's key.
     */
    public static final String ID = "SortSequenceListByMarkedAction";

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public int getPreferredMenuLocation() {
        // Places this action directly after the length sort (38) in the menu.
        return 39;
    }

    @Override
    public String getName() {
        return "Sort by Marked Status";
    }

    @Override
    protected Permutation getPermutation(SequenceList seqList) {
        // Taken from the list so that the marked test is asked about every index from 0 to count -
        // 1.
        int count = seqList.size();
        // The editor must be a MultiSequenceEditor, or the cast fails with a ClassCastException
        // when the test runs, because marked state is read from the editor and not from the list.
        return MultiSequencePermutations.getSortByMarked(count, i -> (((MultiSequenceEditor) editor).isMarked(i)));
    }

    @Override
    protected HistoryEntry createHistoryEntry() {
        // Gives the undo history entry for this sort its text, created with the inherited manager.
        return new HistoryEntry("Sorted sequences by marked status", manager);
    }
}
