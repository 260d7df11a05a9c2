/*
 * Sort action that reorders a sequence list by name. createPermutation builds a Permutation with
 * PermutationTools and a NameComparator that uses the formatter currently selected in the editor's
 * layout model, and createIcon supplies a blank icon.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

public class SortSequenceListByNameAction extends AbstractSortSequenceListAction {
    private static final long serialVersionUID = 1L;
    public static final String SORT_ACTION_ID = "SortSequenceListByNameAction";
    public static final String PLUGIN_GROUP = "free";

    public SortSequenceListByNameAction() {
        super("Name");
    }

    @Override
    public int getPreferredMenuLocation() {
        // The length sort action returns 69, one higher than this.
        return 68;
    }

    @Override
    protected Permutation createPermutation(SequenceList sl) {
        // The formatter is read from the inherited editor's layout model each time the action
        // runs, so the order follows whichever name format is selected at that moment.
        SequenceNameFormatter formatter = editor.getLayoutModel().getSelectedFormatter();
        Permutation perm = PermutationTools.getSortingPermutation(sl.asListOfSequences(), new NameComparator(this, formatter));
        return perm;
    }

    @Override
    public String getClassKey() {
        return SORT_ACTION_ID;
    }

    @Override
    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }
}
