/*
 * Menu action that opens a copy of a BLAST hit region in a new view, reusing the copy behaviour of
 * its superclass. At init it also joins the BLAST name action group. In a FreeBlastEditor it is
 * enabled for every sequence except the cluster's main one, the inverse of
 * CopySequenceInNewViewAction.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeBlastEditor;

public class CopyHitRegionInNewViewAction extends AbstractCopySequenceInNewViewAction {
	public static final String PLUGIN_GROUP = "free";
	private static final long serialVersionUID = 2718655346740173985L;

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// The group is found by its string key, so this name must match the one the group was
		// registered under.
		manager.getActionManager().findActionGroup("BlastNameActionGroup").addAction(this);
	}

	@Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence) {
		super.setContext(editor, sequence);
		// The comparison is by reference: only the exact main-sequence object disables the action.
		if (editor instanceof FreeBlastEditor)
			setEnabled(((FreeBlastEditor) editor).getCluster().getMainSequence() != sequence);
	}

	@Override
	public String getName() {
		return "Open Copy of Hit Region in New View";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 20;
	}

	public double getVersion() {
		return 1;
	}

	public String getClassKey() {
		return "CopyHitRegionInNewViewAction";
	}

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/open_copy_of_sequence_in_new_view");
	}
}
