/*
 * Rotates a circular nucleotide sequence so that the start of the current selection becomes
 * position 0. The action is registered in the sequence and sequence-list selection action groups,
 * and is enabled only for circular sequences. execute checks the residue insert/delete permission,
 * rotates the sequence, and then shifts the selection so it covers the same residues. The
 * rotation, selection update and history entry share one undo block.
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

public class MoveCircularStartingPointAction extends AbstractSequenceTypeFeatureAction {

    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = -7521900536070283510L;

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        manager.getActionManager().findActionGroup(SequenceSelectionActionGroup.ID).addAction(this);
        manager.getActionManager().findActionGroup(SequenceListSelectionActionGroup.ID).addAction(this);
    }

    @Override
    public void setContext(SequenceTypeEditor editor, Sequence data, FeatureInfo featureInfo) {
        super.setContext(editor, data, featureInfo);
        setVisible(data instanceof NucleotideSequence);
        // Rotation is offered only for circular sequences, and the tooltip says why it is disabled
        // otherwise.
        setEnabled(!data.isLinear());
        if (!isEnabled()) {
            putValue(SHORT_DESCRIPTION, "Sequence is linear");
            return;
        }
        putValue(SHORT_DESCRIPTION, "");
    }

    @Override
    public int getPreferredMenuLocation() {
        return 52;
    }

    protected void execute(ActionEvent actionEvent) throws PersistenceException {
    	try
    	{
	        // Uses the residue insert/delete permission, because rotation rewrites the residue
	        // order.
	        if (!PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, sequence,
	                manager.getCurrentMainFrame()))
	            return;
    	}
    	catch (PersistenceException e)
    	{
    		throw e;
    	}

        Region selection = sequence.getSelection().getRegion();

        // Zero-based position of the selection's first residue; it becomes the new origin.
        int start = selection.getFirstPos().getMin();

        sequence.startUndoAndEventBlock("move sequence starting point");
        RestrictionTools.rotateSequence(sequence, start);
        HistoryEntry entry = new HistoryEntry("Starting point moved", manager);
        // Shown one-based, so a start of 9 is recorded as "10".
        entry.addParameterEntry("New starting point", "" + (start + 1));
        // Shifts the selection back by the rotation amount so it keeps covering the same residues;
        // a selection at 9..19 becomes 0..10.
        sequence.getSelection().setRegion(selection.getShifted(-start));
        sequence.addHistory(entry);
        sequence.endUndoAndEventBlock();
    }

    @Override
    public String getName() {
        return "Move Starting Point to Selection Start";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "MoveCircularStartingPointAction";
    }

    @Override
    public ClcIcon createIcon() {
        // The action has no icon of its own.
        return EmptyIcon.getInstance();
    }
}
