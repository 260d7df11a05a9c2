/*
 * Adds gap columns right after the current alignment selection, as many as the selection is wide,
 * and only in the selected sequences. execute checks the change permission first, then reads the
 * selection's column bounds and builds a history entry. The insertion and the history entry both
 * happen inside one undo and event block.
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

public class InsertGapsAfterSelectionAction extends InsertGapsAction {

    /**
     * Empty constructor.
     */
    public InsertGapsAfterSelectionAction() {
        super();
    }

    @Override
    public String getName() {
        return "Add Gaps After";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "InsertGapsAfterSelectionAction";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 40;
    }

    protected void execute(ActionEvent e) throws PersistenceException {

        // The cast requires the action's editor to be an AlignmentEditor. The permission check
        // runs before any undo block is opened, so a refusal returns with nothing left to close.
        Alignment alignment = ((AlignmentEditor)this.editor).getAlignment();
        // SeekPermission
        if (!PermissionToolsUi.seekPermission(alignment, Permissions.ALIGNMENT_CHANGE_ALIGNMENT, alignment, this.manager.getCurrentMainFrame()))
            return;
        AlignmentSelection sel = alignment.getSelection();
        Region region = sel.getRegion();
        int minPos = region.getFirstPos().getMin();// ask the selection for length
        int maxPos = region.getLastPos().getMax();// ask the selection for length
        
        HistoryEntry historyEntry = new HistoryEntry("Inserted gaps", this.manager);
        // Example: a selection from minPos 10 to maxPos 15 records "16..20". That range is five
        // columns long and starts one past maxPos.
        historyEntry.addParameterEntry("Inserted gaps region", Integer.toString(maxPos + 1) + ".." + Integer.toString(maxPos + (maxPos - minPos)));
        historyEntry.addParameterEntry("Sequences", getSelectedSequenceNames(alignment));
        alignment.startUndoAndEventBlock("insert gaps");

        // insert gaps after selection with size of selection
        // make an array to tell where gaps are applied

        boolean[] singleSelections = new boolean[alignment.getSequenceCount()];
        // The mask has one slot per sequence index, set to true where that sequence is selected,
        // so the insertion touches only those rows.
        for (int i = 0; i < singleSelections.length; i++) {
            singleSelections[i] = sel.isSequenceSelected(i);
        }
        // The gaps go in at maxPos, and the count is maxPos - minPos. With the example above, five
        // columns go in at index 15. A selection whose min equals its max passes a count of zero.
        alignment.insertGapColumns(maxPos, maxPos - minPos, singleSelections);

        // The history entry was built before the block opened, but it is attached only after the
        // insertion, so it lands in the same undoable block.
        alignment.addHistory(historyEntry);
        alignment.endUndoAndEventBlock();
    }

    @Override
    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }

    private static final long serialVersionUID = 3349847931963774577L;

}
