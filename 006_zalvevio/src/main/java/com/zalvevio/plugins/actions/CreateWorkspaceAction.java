/*
 * Asks the user for a name, creates a workspace with it, and makes it the current workspace. When
 * the name clashes, a message is shown and the prompt reopens by invoking the action again. This
 * repeats until the user cancels or gives a name that is accepted. Both init and execute rely on
 * the manager field, which is set during init.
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

import javax.swing.JComponent;

import org.slf4j.Logger;

public class CreateWorkspaceAction extends ClcAction {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, CreateWorkspaceAction.class.getSimpleName());
	private static final long serialVersionUID = 2320166005307932227L;
	public static final String PLUGIN_GROUP = "free";
	/**
	 * Holds this class's own reference to the workbench manager, assigned in init and used by
	 * execute.
	 */
	private WorkbenchManager manager;

	@Override
	public boolean appliesTo(Class<?>[] typeList) {
		// this class doesn't care for what has been selected.
		return true;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		this.manager = manager;

		putValue(MNEMONIC_KEY, Integer.valueOf('C'));
		StaticActionGroupDefinitions.WORKSPACE_TOP_GROUP.addAction(this);
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	public String getName() {
		return "Create Workspace";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "create_workspace";
	}

	public int getPreferredMenuLocation() {
		return 1;
	}

	public boolean isInToolBar() {
		return false;
	}

	public boolean invokesDialog() {
		return true;
	}

	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	@Override
	protected void execute(ActionEvent e) {
		String ans = ClcMessages.showInputDialog(manager.getCurrentMainFrame(),
				"Name:", "New workspace", "create_workspace",
				manager.getHelpBroker(), new String[] { "<New Workspace>" },
				true);
		// A null answer skips creation entirely, so no workspace is made and nothing changes.
		if (ans != null) {
			// The new workspace's calculation actions are initialised before it becomes current.
			// Then its editor area is made current and the current editor is cleared, so the new
			// workspace starts without an active editor.
			try {
				Workspace ws = manager.getWorkspaceManager()
						.createNewWorkspace(ans);
				ws.initCalculationActions();
				manager.getWorkspaceManager().setCurrentWorkspace(ws.getName());
				ws.getWorkspaceView().getEditorArea().setCurrentArea();
				manager.getEditorManager().setCurrentEditor(null);
			} catch (IllegalArgumentException e1) {
				LOGGER.error("", e1);
				ClcMessages
						.showInformation(manager.getCurrentMainFrame(),
								"A workspace with that name is already defined. Please select another name",
								"Workspace already exists");
				actionPerformed(e);
			}

		}

	}
}
