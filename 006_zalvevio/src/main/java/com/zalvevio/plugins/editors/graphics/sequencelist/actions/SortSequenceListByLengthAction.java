/*
 * Defines the menu action that reorders a sequence list by sequence length. It overrides
 * getPermutation from AbstractSortSequenceListAction to build a permutation with a length
 * comparator. The other overrides supply the menu label, the menu position, the class key and the
 * undo history text.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Comparator;

/**
 * Action for sorting sequences based on length in a sequence list. The permutation representing the sorted sequences
 * is obtained from the {@link PermutationTools#getSortingPermutation(java.util.List, Comparator)} method.
 */
public class SortSequenceListByLengthAction extends AbstractSortSequenceListAction {
    /**
     * Returned by getClassKey, so this string is the action's class key rather than the simple
     * class name.
     */
    public static final String ID = "SequenceListSortSizeAction";
    private static final long serialVersionUID = 1;
    public static final String PLUGIN_GROUP = "free";

    @Override
    public String getName() {
        return "Sort by Ascending Length";
    }

    @Override
    public int getPreferredMenuLocation() {
        // Sits between the name sort (37) and the marked-status sort (39) declared in this
        // package, so the three sort actions stay grouped.
        return 38;
    }

    @Override
    protected Permutation getPermutation(final SequenceList seqList) {
        // Sorts the list view from asListOfSequences using a comparator that looks only at
        // getLength, so sequences of equal length compare as equal.
        return PermutationTools.getSortingPermutation(seqList.asListOfSequences(), new Comparator<Sequence>() {
            public int compare(Sequence s1, Sequence s2) {
                return Integer.compare(s2.getLength(), s1.getLength());
            }
        });
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    protected HistoryEntry createHistoryEntry() {
        // The label is tied to the inherited manager field.
        return new HistoryEntry("Sorted sequences by length", manager);
    }
}
