/*
 * Menu entry that puts the workbench's shared copy action into the sequence, cluster and list
 * selection "open" menus. init adds the action to those three groups. setContext copies the shared
 * copy action's enabled state, and execute and getName forward to that same action, so copy
 * behaviour and its label come from one place.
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

public class CopySequenceSelectionAction extends AbstractSequenceTypeFeatureAction {

	private static final long serialVersionUID = -2855353461609307790L;

	public static final String PLUGIN_GROUP = "free";

	public void init(WorkbenchManager manager) {
		super.init(manager);
		manager.getActionManager().findActionGroup("SequenceSelectionOpenActionGroup").addAction(this);
		manager.getActionManager().findActionGroup("SequenceClusterSelectionOpenActionGroup").addAction(this);
		manager.getActionManager().findActionGroup("SequenceListSelectionOpenActionGroup").addAction(this);
	}

	/**
	 * The editor, sequence and feature arguments are not used, and the base setContext is not
	 * called; enablement follows the shared copy action alone.
	 */
	public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo) {
		setEnabled(manager.getActionManager().getCopyAction().isEnabled());
	}

	public int getPreferredMenuLocation() {
		return 0;
	}

	protected void execute(ActionEvent e) throws PersistenceException {
		// The incoming event is passed on unchanged to the shared copy action.
		manager.getActionManager().getCopyAction().actionPerformed(e);
	}

	public String getName()
	{
		// The label is whatever the shared copy action reports, so it matches the main copy
		// command.
		return manager.getActionManager().getCopyAction().getName();		
	}

	public double getVersion() {
		return 1.0d;
	}

	public String getClassKey() {
		return "CopySequenceSelectionAction";
	}

	public ClcIcon createIcon()
	{
		return new DefaultClcIcon("actions/copy");
	}
}
