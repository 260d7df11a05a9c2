/*
 * Name-area action that deletes the clicked sequence from a sequence list. setContext decides
 * whether the action is enabled, and the tooltip explains why when it is not. execute checks
 * delete permission and then removes the sequence and records history within a single undo block.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

public class RemoveSequenceFromListAction extends AbstractSequenceTypeNameAction {

    private static final long serialVersionUID = -3309821065348347692L;

    public static final String PLUGIN_GROUP = "free";

    public void init(WorkbenchManager wm) {
        super.init(wm);
        // Joins SequenceListNameActionGroup, which must already be registered with the action
        // manager.
        wm.getActionManager().findActionGroup(SequenceListNameActionGroup.ID).addAction(this);
    }

    @Override
    public int getPreferredMenuLocation() {
        return 20;
    }

    @Override
    public void setContext(SequenceTypeEditor ed, Sequence seq) {
        super.setContext(ed, seq);
        SequenceListEditor sled = (SequenceListEditor)ed;
        String errorMessage = null;
        // The single-sequence check runs first, so a list's last sequence shows that message even
        // if the sequence is also in use. Any usage count above zero blocks removal.
        if(sled.getSequenceList().size() == 1)
            errorMessage = "Cannot make sequence list empty";
        else if(0 < seq.getUsage())
            errorMessage = "The sequence is in use and cannot be removed";
        // A null message clears the tooltip when removal is allowed.
        putValue(SHORT_DESCRIPTION, errorMessage);
        setEnabled(errorMessage == null);
    }

    @Override
    protected void execute(ActionEvent ev) {
        SequenceListEditor sled = (SequenceListEditor)editor;
        SequenceList list = sled.getSequenceList();
        if(!PermissionToolsUi.seekPermission(list, Permissions.SEQUENCE_LIST_DELETE_SEQUENCES, sequence, manager.getCurrentMainFrame()))
            return;
        // The removal and its history entry share one undo block, so one undo restores both.
        list.startUndoAndEventBlock("remove sequence");
        // The index is looked up by the sequence's id at execute time, not stored from setContext.
        list.removeSequence(list.getSequenceNumber(sequence.getId()));
        HistoryEntry entry = new HistoryEntry("Removed sequence", manager);
        entry.addParameterEntry("Sequence", sequence.getName());
        list.addHistory(entry);
        list.endUndoAndEventBlock();
    }

    public String getName() {
        return "Delete Sequence";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "RemoveSequenceFromListAction";
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("editoractions/delete_sequence");
    }

}
