/*
 * Deletes every annotation from one sequence as a single menu action, registered in the
 * annotation-delete groups of the sequence, alignment, cluster and list editors. Either setContext
 * overload stores the target sequence. execute then asks for permission, records up to twenty
 * annotation descriptions in a history entry, removes all features and clears the stored sequence.
 * A setContext call must therefore come before each execute.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeCanvasAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RemoveAllSequenceFeaturesAction extends AbstractSequenceTypeCanvasAction implements SequenceTypeFeatureAction {
	private static final long serialVersionUID = 9001002832769108582L;
    public static final String PLUGIN_GROUP = "free";
    /**
     * Target of the next execute; set by either setContext overload and reset to null when execute
     * finishes or permission is refused.
     */
    private Sequence sequence;

    public RemoveAllSequenceFeaturesAction() {
	}

    @Override
    public void init(WorkbenchManager manager) {
		super.init(manager);
		manager.getActionManager().findActionGroup("SequenceFeatureDeleteActionGroup").addAction(this);
		manager.getActionManager().findActionGroup("AlignmentFeatureDeleteActionGroup").addAction(this);
		manager.getActionManager().findActionGroup("SequenceClusterFeatureDeleteActionGroup").addAction(this);
		manager.getActionManager().findActionGroup("SequenceListFeatureDeleteActionGroup").addAction(this);
	}

	@Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo) {
		// Normally the featureInfo would pick up the feature on which the context menu action was
		// activated from. For this action, we ignore the feature which was activated from.
		super.setContext(editor);
		this.sequence = sequence;
	}

	@Override
	public void setContext(SequenceTypeEditor editor) {
		super.setContext(editor);
		// In this plain-editor overload the sequence comes from the editor itself, so the editor
		// must be a SequenceEditor or the cast throws ClassCastException.
		this.sequence = ((SequenceEditor) editor).getSequence();
	}

	public String getName() {
		return "Delete All Annotations";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "RemoveAllSequenceFeaturesAction";
	}

	@Override
	public int getPreferredMenuLocation() {
		// Menu position next to the other delete actions in this package, where the by-type delete
		// uses 30 and the single-annotation delete uses 20.
		return 40;
	}

	@Override
	protected void execute(ActionEvent e) throws PersistenceException {
		if (!PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_CHANGE_FEATURES, this, manager.getCurrentMainFrame())) {
			// permission denied
			sequence = null;
			return;
		}
		HistoryEntry entry = new HistoryEntry("Removed all annotations", manager);
		// The loop stops on the twenty-first feature without reading it: with 25 features, 20
		// strings are collected and limitReached is set; with exactly 20, the iterator runs out
		// first and no suffix is added.
		int limit = 20;
		boolean limitReached = false;
		boolean isChanged = false;
		List<String> allFeatPlusType = new ArrayList<String>();
		Iterator<Feature> iter = sequence.getFeatureIterator();
		int featureCount = 0;
		while (iter.hasNext()) {
			if (featureCount == limit) {
				limitReached = true;
				break;
			}
			allFeatPlusType.add(iter.next().toUserString());
			isChanged = true;
			featureCount++;
		}

		// With no features the sequence is left untouched, and no history entry or undo step is
		// made.
		if (isChanged) {
			String annoString = allFeatPlusType.toString();
			if (limitReached) {
				annoString += " (... etc. Only the first "+limit+" shown.)";
			}
			entry.setComment("Deleted annotations: "+annoString);
			// The description list was built beforehand because the features are gone after
			// removeAllFeatures; removal and the history entry share one undo-and-event block.
			sequence.startUndoAndEventBlock("delete all annotations");
			sequence.removeAllFeatures();
			sequence.addHistory(entry);
			sequence.endUndoAndEventBlock();
		}

		this.sequence = null;
	}

	@Override
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

}
