/*
 * Menu action that asks for a name and creates a new workspace. init stores the workbench manager,
 * sets mnemonic C and adds the action to the top workspace group; execute reads that stored
 * manager, so init must run before the action fires. execute shows an input dialog, creates the
 * workspace, initialises its calculation actions, makes it current, activates its editor area and
 * clears the current editor. If creation throws IllegalArgumentException, the user is told the
 * name is taken and asked again.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;

import org.slf4j.Logger;

public class CreateWorkspaceAction extends ClcAction {
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "CreateWorkspaceAction");
	private static final long serialVersionUID = 2320166005307932227L;
	public static final String PLUGIN_GROUP = "free";
	/**
	 * Assigned only in init; execute dereferences it on every call.
	 */
	private WorkbenchManager workbenchManager;

	@Override
    public boolean appliesTo(Class<?>[] context) {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void init(WorkbenchManager workbenchManager) {
		super.init(workbenchManager);
		this.workbenchManager = workbenchManager;
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
		StaticActionGroupDefinitions.WORKSPACE_TOP_GROUP.addAction(this);
	}

	@Override
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	public String getName() {
		return "Create Workspace";
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "create_workspace";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 1;
	}

	@Override
	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean invokesDialog() {
		return true;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	@Override
	public JComponent getToolbarComponent() {
		return null;
	}

	@Override
	protected void execute(ActionEvent e) {
		String name;
		// A null result skips creation entirely; any non-null string, including an empty one, goes
		// to createNewWorkspace.
		name = ClcMessages.showInputDialog(workbenchManager.getCurrentMainFrame(), "Name:", "New workspace", "create_workspace", workbenchManager.getHelpBroker(), new String[]{"<New Workspace>"}, true);
		if(name != null) {
			try {
				Workspace newWorkspace = workbenchManager.getWorkspaceManager().createNewWorkspace(name);
				newWorkspace.initCalculationActions();
				// Selects the workspace by the name the new object reports, not by the string
				// typed into the dialog.
				workbenchManager.getWorkspaceManager().setCurrentWorkspace(newWorkspace.getName());
				newWorkspace.getWorkspaceView().getEditorArea().setCurrentArea();
				// Passing null leaves no editor current after switching to the fresh workspace.
				workbenchManager.getEditorManager().setCurrentEditor(null);
			} catch (IllegalArgumentException e1) {
				logger.error("", e1);
				ClcMessages.showInformation(workbenchManager.getCurrentMainFrame(), "A workspace with that name is already defined. Please select another name", "Workspace already exists");
				actionPerformed(e);
			}
		}
	}

}
