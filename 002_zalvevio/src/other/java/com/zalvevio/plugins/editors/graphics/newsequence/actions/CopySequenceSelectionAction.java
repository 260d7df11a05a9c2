/*
 * Exposes the workbench's global copy action in sequence selection menus by delegating to it. It
 * takes its name and enabled state from that copy action, and execute forwards the event to it.
 * init adds this one instance to three action groups, so it appears in the sequence, cluster and
 * list selection menus.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

/**
 * Allows to copy a sequence selection just as it does in the Sequence Editor.
 */
public class CopySequenceSelectionAction extends AbstractSequenceTypeFeatureAction {

	private static final long serialVersionUID = -2855353461609307790L;
	/**
	 * The group to which this plugin belongs.
	 */
	public static final String PLUGIN_GROUP = "free";

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// Registration runs after super.init, since the group lookups and all later calls go
		// through the manager.
		manager.getActionManager().findActionGroup("SequenceSelectionOpenActionGroup").addAction(this);
		manager.getActionManager().findActionGroup("SequenceClusterSelectionOpenActionGroup").addAction(this);
		manager.getActionManager().findActionGroup("SequenceListSelectionOpenActionGroup").addAction(this);
	}

	@SuppressWarnings("boxing")
	@Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo fi) {
		// The editor, sequence and feature are ignored; only the copy action's current enabled
		// state is mirrored.
		super.setEnabled(this.manager.getActionManager().getCopyAction().isEnabled());
	}

	@Override
	public int getPreferredMenuLocation() {
		// Menu location 0 requests the first slot among the group's actions.
		return 0;
	}

	@Override
	protected void execute(ActionEvent e) throws PersistenceException {
		// The event is passed on unchanged, so copying behaves as it does in the copy action
		// itself.
		manager.getActionManager().getCopyAction().actionPerformed(e);
	}

	@Override
	public String getName() {
		return manager.getActionManager().getCopyAction().getName();
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "CopySequenceSelectionAction";
	}

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/copy");
	}

}
