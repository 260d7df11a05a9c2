/*
 * Adds gap columns in front of the current alignment selection, as many as the selection is wide,
 * and only in the selected sequences. It follows the same sequence of steps as the after-selection
 * action: a permission check, then the selection bounds, then a history entry, then the insertion
 * and the entry together inside one undo and event block. The only difference is the start column,
 * minPos, used both for the insertion and for the recorded range.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.awt.event.ActionEvent;

/**
 * Inserts gap columns before the selection.
 */
public class InsertGapsBeforeSelectionAction extends InsertGapsAction {

    /**
     * Empty constructor.
     */
    public InsertGapsBeforeSelectionAction() {
        super();
    }

    @Override
    public String getName() {
        return "Add Gaps Before";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "InsertGapsBeforeSelectionAction";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 42;
    }

    protected void execute(ActionEvent e) throws PersistenceException {

        // The cast requires an AlignmentEditor. The permission is sought before the undo block
        // starts, so declining leaves no open block behind.
        Alignment alignment = ((AlignmentEditor)this.editor).getAlignment();
        // SeekPermission
        if (!PermissionToolsUi.seekPermission(alignment, Permissions.ALIGNMENT_CHANGE_ALIGNMENT, alignment, this.manager.getCurrentMainFrame()))
            return;
        AlignmentSelection sel = alignment.getSelection();
        Region region = sel.getRegion();
        int minPos = region.getFirstPos().getMin();// ask the selection for length
        int maxPos = region.getLastPos().getMax();// ask the selection for length

        HistoryEntry historyEntry = new HistoryEntry("Inserted gaps", this.manager);
        // The upper bound minPos + (maxPos - minPos) equals maxPos. Example: minPos 10 and maxPos
        // 15 record "11..15".
        historyEntry.addParameterEntry("Inserted gaps region", Integer.toString(minPos + 1) + ".." + Integer.toString(minPos + (maxPos - minPos)));
        historyEntry.addParameterEntry("Sequences", getSelectedSequenceNames(alignment));
        alignment.startUndoAndEventBlock("insert gaps");

        // insert gaps before selection with size of selection

        // make an array that tells where gaps are applied
        boolean[] singleSelections = new boolean[alignment.getSequenceCount()];
        for (int i = 0; i < singleSelections.length; i++) {
            singleSelections[i] = sel.isSequenceSelected(i);
        }
        // The gaps go in at minPos with count maxPos - minPos. For the example, five columns go in
        // at index 10. An empty-width selection gives a count of zero.
        alignment.insertGapColumns(minPos, maxPos - minPos, singleSelections);

        // Adding the history inside the block keeps it together with the insertion as one undoable
        // step.
        alignment.addHistory(historyEntry);
        alignment.endUndoAndEventBlock();
    }

    @Override
    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }

    private static final long serialVersionUID = 5989566674161983964L;

}
