/*
 * Sort action that reorders a sequence list by descending length. createPermutation returns a
 * Permutation that PermutationTools computes from the list's sequences with a LengthComparator,
 * and createIcon supplies a blank icon.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

public class SortSequenceListByLengthAction extends AbstractSortSequenceListAction {
    private static final long serialVersionUID = 1L;
    public static final String SIZE_ACTION_ID = "SequenceListSortSizeAction";
    public static final String PLUGIN_GROUP = "free";

    public SortSequenceListByLengthAction() {
        super("Length");
    }

    @Override
    public int getPreferredMenuLocation() {
        // The name sort action returns 68, one lower than this.
        return 69;
    }

    @Override
    protected Permutation createPermutation(SequenceList sl) {
        // For example, lengths 10, 30 and 20 give the order 30, 20, 10.
        Permutation perm = PermutationTools.getSortingPermutation(sl.asListOfSequences(), new LengthComparator(this));
        return perm;
    }

    @Override
    public String getClassKey() {
        return SIZE_ACTION_ID;
    }

    @Override
    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }

}
