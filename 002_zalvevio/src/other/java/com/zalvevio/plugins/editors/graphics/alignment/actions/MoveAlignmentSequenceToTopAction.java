/*
 * Moves the sequence that the name action was invoked on to the first row of the alignment. init
 * adds the action to the alignment name action group, and the inherited setContext supplies the
 * sequence used later by execute. execute seeks the rearrange permission, then moves the sequence
 * and records a history entry inside one undo and event block.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

/**
 * move the selected sequence to top of alignment
 *
 */
public class MoveAlignmentSequenceToTopAction extends AbstractSequenceTypeNameAction {
    
    /**
     * Empty constructor.
     */
    public MoveAlignmentSequenceToTopAction() {
        super();
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // The two other alignment name actions, opening and deleting a sequence, join the same
        // group, so they are offered side by side.
        manager.getActionManager().findActionGroup("AlignmentNameActionGroup").addAction(this);
    }
    
    @Override
    public String getName() {
        return "Move Sequence to Top";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.plugins.editors.graphics.alignment.actions.MoveAlignmentSequenceToTopAction";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 35;
    }

    protected void execute(ActionEvent e) {

        // The cast requires an AlignmentEditor. The permission check precedes the undo block, so a
        // refusal returns with no block open.
        Alignment alignment = ((AlignmentEditor)this.editor).getAlignment();
        // SeekPermission
        if (!PermissionToolsUi.seekPermission(alignment, Permissions.ALIGNMENT_REARRANGE_SEQUENCES, alignment, this.manager.getCurrentMainFrame()))
            return;
        
        alignment.startUndoAndEventBlock("move to top");

        // The row index is looked up at execution time from the stored sequence object, because
        // the action holds a sequence, not a row number.
        int sequenceNumber = alignment.getSequenceNumber(this.sequence);
        AlignmentTools.moveToFirst( alignment, sequenceNumber );

        // The history entry is created and attached after the move but before the block closes.
        // Both therefore belong to the same undoable step.
        HistoryEntry historyEntry = new HistoryEntry("Moved sequence to top", this.manager);
        historyEntry.addParameterEntry("Sequence", this.sequence.getName());
        alignment.addHistory(historyEntry);
        alignment.endUndoAndEventBlock();
    }

    @Override
    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }

    private static final long serialVersionUID = -3435733976217514862L;
    public static final String PLUGIN_GROUP = "free";
}
