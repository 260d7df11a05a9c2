/*
 * Provides the action that turns a circular nucleotide sequence linear. setContext shows the
 * action for nucleotide sequences and enables it only when the sequence is circular, with a
 * tooltip giving the reason when it is disabled. execute asks for permission to change
 * circularity. It then clears the circular flag and records a history entry, both inside one undo
 * block, without changing any residues or features.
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
import com.zalvevio.plugins.editors.graphics.sequencelist.actions.SequenceListNameActionGroup;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * A sequence editor action to make a circular sequence linear.
 *
 */
public class MakeSequenceLinearAction extends AbstractSequenceTypeNameAction
{
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 9044230856329785960L;

    public MakeSequenceLinearAction() {
    }

	@Override
	public void init(WorkbenchManager manager)
    {
        super.init(manager);
        // Registers in the same two menus as the circularize action so the two appear side by
        // side.
        manager.getActionManager().
                findActionGroup("SequenceTypeNameActionGroup").addAction(this);
        manager.getActionManager().
                findActionGroup(SequenceListNameActionGroup.SELECTED_SEQUENCE).addAction(this);
    }

    @Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence)
    {
        super.setContext(editor, sequence);
        // A linear nucleotide sequence still shows the action, but it is disabled with an
        // explanatory tooltip.
        setVisible(sequence instanceof NucleotideSequence);
        setEnabled(!sequence.isLinear());
        if (!isEnabled())
        {
            putValue(Action.SHORT_DESCRIPTION, "Sequence is already linear");
            return;
        }
        // Clears any "already linear" tooltip left over from an earlier context.
        putValue(Action.SHORT_DESCRIPTION, "");
    }

    @Override
	public int getPreferredMenuLocation()
    {
        // Places this action directly after the circularize action, which uses 15.
        return 16;
    }

	protected void execute(ActionEvent e)
    {
        if(!PermissionToolsUi.seekPermission(
                sequence, Permissions.SEQUENCE_CHANGE_CIRCULARITY,
                sequence, manager.getCurrentMainFrame()))
            return;

    	// Unlike circularizing, no residues are deleted here; only the flag and history change,
    	// grouped as one undoable step.
    	sequence.startUndoAndEventBlock("make sequence linear");
        sequence.setLinear(true);
        HistoryEntry entry = new HistoryEntry("Sequence made linear", manager);
        sequence.addHistory(entry);
        sequence.endUndoAndEventBlock();
    }

    public String getName()
    {
        return "Make Sequence Linear";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "MakeSequenceLinearAction";
    }

    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("editoractions/make_sequence_linear");
    }
}
