/*
 * Menu action that opens a copy of a sequence in a new view; it keeps the copy behaviour of its
 * superclass and adds a name, class key, icon and menu position. In a FreeBlastEditor it is
 * enabled only for the cluster's main sequence, the opposite of CopyHitRegionInNewViewAction.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeBlastEditor;

public class CopySequenceInNewViewAction extends AbstractCopySequenceInNewViewAction {
	public static final String PLUGIN_GROUP = "free";
	private static final long serialVersionUID = 6847588088738957962L;

	@Override
	public void setContext(SequenceTypeEditor genericEditor, Sequence sequence) {
		super.setContext(genericEditor, sequence);
		if (genericEditor instanceof FreeBlastEditor) {
			// The comparison is by reference, so only the exact main-sequence object enables the
			// action. In any other editor the enabled state is left as super.setContext set it.
			setEnabled(((FreeBlastEditor) genericEditor).getCluster().getMainSequence() == sequence);
		}
	}

	public String getName() {
		return "Open Copy of Sequence";
	}

	public int getPreferredMenuLocation() {
		return 20;
	}

	public double getVersion() {
		return 1;
	}

	public String getClassKey() {
		return "CopySequenceInNewViewAction";
	}

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/open_copy_of_sequence_in_new_view");
	}
}
