/*
 * Provides the action that rotates a circular nucleotide sequence so that the current selection
 * start becomes position 0. setContext shows it for nucleotide sequences and enables it only when
 * the sequence is circular. execute first asks for insert/delete permission. It then reads the
 * selection start, rotates the sequence, shifts the selection by the same amount and records the
 * new start as a history entry. All of this runs inside one undo block.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.bioinformatics.cloning.RestrictionTools;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequencelist.actions.SequenceListSelectionActionGroup;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action to move the starting point of a circular sequence.
 */
public class MoveCircularStartingPointAction extends AbstractSequenceTypeFeatureAction
{
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = -7521900536070283510L;

    public void init(WorkbenchManager manager)
    {
        super.init(manager);
        // Adding the action to the selection menus of both the sequence editor and the sequence
        // list makes it available wherever a selection can be made.
        manager.getActionManager().findActionGroup(SequenceSelectionActionGroup.ID).addAction(this);
        manager.getActionManager().findActionGroup(SequenceListSelectionActionGroup.ID).addAction(this);
    }

	public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo)
    {
        super.setContext(editor, sequence, featureInfo);
		setVisible(sequence instanceof NucleotideSequence);
        // Rotating only makes sense for a circular sequence, so a linear one shows the action
        // disabled.
        setEnabled(!sequence.isLinear());
        if (!isEnabled())
        {
            putValue(Action.SHORT_DESCRIPTION, "Sequence is linear");
            return;
        }
        putValue(Action.SHORT_DESCRIPTION, "");
    }

    public int getPreferredMenuLocation()
    {
        // Menu position within the selection menus.
        return 52;
    }

    protected void execute(ActionEvent e) throws PersistenceException
    {
        // The rotation reorders residues, so the insert/delete permission is requested rather than
        // the circularity permission.
        if(!PermissionToolsUi.seekPermission(
                sequence, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,
                sequence, manager.getCurrentMainFrame()))
            return;

        final Region region = sequence.getSelection().getRegion();

        // The rotation point is the smallest position covered by the selection's first position.
        int pos = region.getFirstPos().getMin();

    	sequence.startUndoAndEventBlock("move sequence starting point");
    	// After the rotation the residue at pos is at index 0.
    	RestrictionTools.rotateSequence(sequence, pos);
    	HistoryEntry entry = new HistoryEntry("Starting point moved", manager);
        // The history shows a 1-based position, so a rotation at 0-based index 9 is recorded as
        // "10".
        entry.addParameterEntry("New starting point", "" + (pos + 1));

        // Shifting by -pos keeps the selection on the same residues; a selection covering 9 to 20
        // becomes 0 to 11 after rotating at 9.
        sequence.getSelection().setRegion(region.getShifted(-pos));
        
        sequence.addHistory(entry);
        sequence.endUndoAndEventBlock();
    }

    public String getName()
    {
        return "Move Starting Point to Selection Start";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "MoveCircularStartingPointAction";
    }

    public ClcIcon createIcon()
    {
        return EmptyIcon.getInstance();
    }
}
