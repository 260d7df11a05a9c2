/*
 * Defines the menu action that sorts a sequence list alphabetically by sequence name. The names
 * are compared in the form produced by the name formatter currently selected in the editor's
 * layout model. It passes a count, an index-to-sequence lookup and that formatter to
 * MultiSequencePermutations.getSortByName, which returns the permutation.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;
import com.zalvevio.plugins.editors.graphics.sequence.actions.MultiSequencePermutations;

import java.util.List;

/**
 * Action for sorting sequences in a sequence list based on their names. The sequences are sorted alphabetically.
 */
public class SortSequenceListByNameAction extends AbstractSortSequenceListAction {
    public static final String ID = "SortSequenceListByNameAction";
    private static final long serialVersionUID = 1;
    public static final String PLUGIN_GROUP = "free";

    @Override
    public String getName() {
        return "Sort Alphabetically on Name";
    }

    @Override
    public int getPreferredMenuLocation() {
        // First of this package's three sort actions in the menu, ahead of length (38) and marked
        // status (39).
        return 37;
    }

    @Override
    protected Permutation getPermutation(SequenceList seqList) {
        // The editor must be a SequenceTypeCanvasRendererContext, or the cast throws. Reading the
        // formatter here means a change of display format changes the order the next sort
        // produces.
        SequenceNameFormatter formatter =
                ((SequenceTypeCanvasRendererContext) editor).getEditorModel().getLayoutModel().getSelectedFormatter();
        // Fetched once so that the lambda below reuses one list instead of calling
        // asListOfSequences for each index.
        final List<Sequence> listOfSequences = seqList.asListOfSequences();
        // Index i maps to the i-th sequence of the list, so the result is a permutation over
        // positions 0 to size - 1.
        return MultiSequencePermutations.getSortByName(seqList.size(), i -> (listOfSequences.get(i)), formatter);
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    protected HistoryEntry createHistoryEntry() {
        return new HistoryEntry("Sorted sequences by name", manager);
    }
}
