/*
 * Turns a circular nucleotide sequence linear. The action is shown only for nucleotide sequences
 * and enabled only when the sequence is circular. execute asks for the change-circularity
 * permission, then flips the flag and records history in one undo block. No residues are changed,
 * unlike when making a sequence circular.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

public class MakeSequenceLinearAction extends AbstractSequenceTypeNameAction {

    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 9044230856329785960L;

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        manager.getActionManager().findActionGroup("SequenceTypeNameActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceListNameActionGroup").addAction(this);
    }

    @Override
    public void setContext(SequenceTypeEditor editor, Sequence data) {
        super.setContext(editor, data);
        setVisible(data instanceof NucleotideSequence);
        // Circular sequences enable the action; linear ones get a tooltip explaining why it is
        // disabled.
        setEnabled(!data.isLinear());
        if (!isEnabled()) {
            putValue(SHORT_DESCRIPTION, "Sequence is already linear");
            return;
        }
        // Clears any tooltip left over from a previous context.
        putValue(SHORT_DESCRIPTION, "");
    }

    @Override
    public int getPreferredMenuLocation() {
        // Places this entry between Make Sequence Circular (48) and Move Starting Point (52).
        return 50;
    }

    protected void execute(ActionEvent actionEvent) {
        if (!PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_CHANGE_CIRCULARITY, sequence,
                manager.getCurrentMainFrame()))
            return;

        // The flag change and its history entry are undone together.
        sequence.startUndoAndEventBlock("make sequence linear");
        sequence.setLinear(true);
        HistoryEntry entry = new HistoryEntry("Sequence made linear", manager);
        sequence.addHistory(entry);
        sequence.endUndoAndEventBlock();
    }

    @Override
    public String getName() {
        return "Make Sequence Linear";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "MakeSequenceLinearAction";
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("editoractions/make_sequence_linear");
    }
}
