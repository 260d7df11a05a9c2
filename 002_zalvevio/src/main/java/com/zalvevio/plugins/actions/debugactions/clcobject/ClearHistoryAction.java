/*
 * Debug menu action that wipes the history of every object currently selected in the workspace and
 * marks each one as changed. init lets the base class store the manager and then adds the action
 * to the debug object group. execute later reads the selection through that manager.
 */
package com.zalvevio.plugins.actions.debugactions.clcobject;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class ClearHistoryAction extends ClcAction {
	private static final long serialVersionUID = -5937812127100858615L;

	public ClearHistoryAction() {

	}

	public boolean appliesTo(Class<?>[] classes) {
		return true;
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		StaticActionGroupDefinitions.DEBUG_CLCOBJECT_GROUP.addAction(this);
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	public String getName() {
		return "Clear History of object";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "clear history";
	}

	protected void execute(ActionEvent evt) {
		ClcObject[] objects =
			manager.getWorkspaceManager()
				.getCurrentObjectsContainer()
				.getCurrentObjects();
		// The null check sits in the loop condition, so a null selection skips the loop entirely
		// and an empty array does nothing either.
		for (int i = 0; (objects != null) && (i < objects.length); i++) {
			objects[i].clearHistory();
			// Flagged after the history is cleared, so each object in the selection ends up both
			// emptied and marked as modified.
			objects[i].setDirty(true);
		}
	}

	public int getPreferredMenuLocation() {
		return 10;
	}

	public boolean isInToolBar() {
		return false;
	}
	
	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}
}
