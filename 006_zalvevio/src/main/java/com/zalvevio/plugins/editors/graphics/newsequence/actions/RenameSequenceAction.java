/*
 * Offers renaming of one sequence from the name area of the sequence, list, cluster, BLAST and
 * alignment editors. setContext stores the sequence and decides whether the item is enabled.
 * execute hands the rename, together with a history entry, to RenameTools, which is why
 * invokesDialog reports true.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.actions.RenameTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.NameEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.alignment.actions.AlignmentNameActionGroup;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeBlastEditor;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeSequenceClusterEditor;
import com.zalvevio.plugins.editors.graphics.sequencelist.actions.SequenceListNameActionGroup;

import java.awt.event.ActionEvent;

public class RenameSequenceAction extends AbstractSequenceNameAction implements SequenceTypeNameAction {
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = -3027146016421493239L;

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        manager.getActionManager().findActionGroup("SequenceNameActionGroup").addAction(this);
        manager.getActionManager().findActionGroup(SequenceListNameActionGroup.SELECTED_SEQUENCE).addAction(this);
        manager.getActionManager().findActionGroup(SequenceClusterNameActionGroup.SELECTED_SEQUENCE).addAction(this);
        manager.getActionManager().findActionGroup("BlastNameActionGroup").addAction(this);
        manager.getActionManager().findActionGroup(AlignmentNameActionGroup.SELECTED_SEQUENCE).addAction(this);
    }

    @Override
    public void setContext(NameEditor editor, Sequence sequence) {
        super.setContext(editor, sequence);
        // In a FreeBlastEditor only the cluster's main sequence, compared by reference, can be
        // renamed, and any other sequence there leaves the action disabled; every other editor
        // enables it.
        if (editor instanceof FreeBlastEditor) {
            setEnabled(((FreeSequenceClusterEditor) editor).getCluster().getMainSequence() == sequence);
        } else {
            setEnabled(true);
        }
    }

    /**
     * Entry point for the SequenceTypeNameAction interface; it casts the editor to NameEditor, so
     * an editor that is not one throws ClassCastException.
     */
    public void setContext(SequenceTypeEditor editor, Sequence sequence) {
        setContext((NameEditor) editor, sequence);
    }

    @Override
    protected void execute(ActionEvent e) {
        // The dialog title and history text are fixed, and the sequence is the one stored by the
        // last setContext call.
        RenameTools.rename(sequence, new HistoryEntry("Renamed sequence", manager), manager.getCurrentMainFrame(), "Rename sequence");
    }

    public int getPreferredMenuLocation() {
        return 6;
    }

    /**
     * Tells the framework that running this action opens a dialog.
     */
    public boolean invokesDialog() {
        return true;
    }

    public String getName() {
        return "Rename Sequence";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "RenameSequenceAction";
    }

    protected String getHelpPropertyKey() {
        // The same help key is used whichever editor invoked the rename.
        return "RenameSequenceInSequenceListEditor";
    }

	@Override
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}
}
