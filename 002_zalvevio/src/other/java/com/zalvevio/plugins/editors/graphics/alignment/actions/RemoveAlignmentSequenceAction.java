/*
 * Deletes the sequence that a name action was invoked on from its alignment. setContext disables
 * the action, with an explaining tooltip, when the alignment holds a single sequence or when the
 * sequence reports a usage above zero. Otherwise it enables the action and clears the tooltip.
 * execute asks for the delete permission on that sequence, then records a history entry and
 * removes the row inside one undo and event block.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Remove a sequence from the alignment.
 *
 */
public class RemoveAlignmentSequenceAction extends AbstractSequenceTypeNameAction {

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        manager.getActionManager().findActionGroup("AlignmentNameActionGroup").addAction(this);

    }
    
    @Override
    public void setContext(SequenceTypeEditor editor, Sequence sequence) {
        super.setContext(editor, sequence);
        // The cast requires an AlignmentEditor. The last-sequence check comes first, so its
        // message wins when a lone sequence is also in use.
        if (((AlignmentEditor) editor).getAlignment().getSequenceCount() == 1) {
            this.setEnabled(false);
            this.putValue(Action.SHORT_DESCRIPTION, "Cannot remove the last sequence");
        } else if (sequence.getUsage() > 0) {
            this.setEnabled(false);
            this.putValue(Action.SHORT_DESCRIPTION, 
                    "The sequence is in use and cannot be removed");
        } else {
            // The instance is reused across contexts, so the enabled flag and tooltip are both
            // reset here to undo an earlier disable.
            this.setEnabled(true);
            this.putValue(Action.SHORT_DESCRIPTION, null);
        }
    }

    @Override
    public String getName() {
        return "Delete Sequence";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "RemoveSequenceAction";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 30;
    }

    protected void execute(ActionEvent e) {
        // Unlike the other alignment actions, this one seeks permission with the sequence itself
        // as the object, not the alignment. A refusal returns before any block opens.
        AlignmentEditor ae = (AlignmentEditor)this.editor;
        Alignment alignment = ae.getAlignment();

        // SeekPermission
        if (!PermissionToolsUi.seekPermission(alignment, Permissions.ALIGNMENT_DELETE_SEQUENCES, this.sequence, this.manager.getCurrentMainFrame()))
            return;
        HistoryEntry historyEntry = new HistoryEntry("Removed sequence", this.manager);
        // The name is read before removal, so the entry names the sequence that is about to go.
        historyEntry.addParameterEntry("Sequence name", this.sequence.getName());
        alignment.startUndoAndEventBlock("remove sequence");
        // Attaching the history before removing the row still keeps both inside the same undoable
        // block.
        alignment.addHistory(historyEntry);
        // The row index is looked up at execution time, because earlier moves may have changed the
        // sequence's position since setContext ran.
        alignment.removeSequence(alignment.getSequenceNumber(this.sequence));
        alignment.endUndoAndEventBlock();
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("editoractions/delete_sequence");
    }

    private static final long serialVersionUID = 2727247344922185751L;

    public static final String PLUGIN_GROUP = "free";
}
