/*
 * Provides a menu action that deletes a workspace the user picks from a combo dialog. The action
 * is enabled only while more than one workspace exists. init adds the action to the workspace top
 * group and schedules a first enable check on the Swing event thread. It also registers a listener
 * that repeats the check whenever a workspace is added or removed. execute builds the list of
 * names and asks the user to choose one. It then saves the chosen workspace's dirty objects,
 * cleans up its navigators and editor areas, and finally removes it through the workspace manager.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceManagerListener;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class RemoveWorkspaceAction extends ClcAction
{

	private static final long serialVersionUID = -6165828643130399262L;
	public static final String PLUGIN_GROUP = "free";

	private WorkbenchManager workbenchManager;

	@Override
	public boolean appliesTo(Class<?>[] selectedClassTypes)
	{
		// Applicability ignores the selected types and just mirrors the enabled state, so the
		// action is offered whenever more than one workspace exists.
		return isEnabled();
	}

	@Override
	public void init(WorkbenchManager manager)
	{
		super.init(manager);
		this.workbenchManager = manager;
		putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_D));
		StaticActionGroupDefinitions.WORKSPACE_TOP_GROUP.addAction(this);
		// The first enable check is deferred to the event thread, so it runs after init has
		// returned.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				updateEnabledState();
			}
		});
		manager.getWorkspaceManager().addWorkspaceListener(new WorkspaceManagerListener()
		{

			// Switching the current workspace does not change how many exist, so the enabled state
			// needs no update here.
			@Override
			public void workspaceChanged(Workspace oldWorkspace, Workspace newWorkspace)
			{

			}

			@Override
			public void workspaceAdded(Workspace workspace)
			{
				updateEnabledState();
			}

			@Override
			public void workspaceRemoved(Workspace workspace)
			{
				updateEnabledState();
			}
		});
	}

	// Deleting is only possible while more than one workspace exists
	private void updateEnabledState()
	{
		// With a single workspace the size is 1, so the action is disabled.
		setEnabled(workbenchManager.getWorkspaceManager().getWorkspaceList().size() > 1);
	}

	public ClcIcon createIcon()
	{
		return EmptyIcon.getInstance();
	}

	@Override
	public String getName()
	{
		return "Delete Workspace";
	}

	@Override
	public double getVersion()
	{
		return 1.0D;
	}

	public boolean invokesDialog()
	{
		return true;
	}

	@Override
	public String getClassKey()
	{
		return "delete_workspace";
	}

	@Override
	public int getPreferredMenuLocation()
	{
		return 2;
	}

	public boolean isInToolBar()
	{
		return false;
	}

	@Override
	public boolean isInMenu()
	{
		return true;
	}

	protected void execute(ActionEvent event)
	{
		Collection workspaces = workbenchManager.getWorkspaceManager().getWorkspaceList();
		String currentName = workbenchManager.getWorkspaceManager().getCurrentWorkspace().getName();
		// The array holds one name fewer than the workspace count. For example, with Default, A
		// and B and current A, names becomes [A, B]: the current name comes first and Default is
		// skipped.
		String[] names = new String[workspaces.size() - 1];
		int idx = 0;
		if (!currentName.equals("Default"))
		{
			names[idx] = currentName;
			idx++;
		}
		for (Iterator iterator = workspaces.iterator(); iterator.hasNext();)
		{
			Workspace workspace = (Workspace) iterator.next();
			// The current workspace is skipped here because it was already placed at index 0,
			// unless it is Default, which is never listed.
			if ((workspace.getName().equals("Default")) || (workspace.getName().equals(currentName)))
				continue;
			names[idx] = workspace.getName();
			idx++;
		}

		int[] choice = ClcMessages.showDecisionCombo(workbenchManager.getCurrentMainFrame(),
				"Select workspace to delete. Current workspace is " + currentName, "Delete Workspace", names,
				"delete_workspace", workbenchManager.getHelpBroker());
		// The second element is used as an index into names only when the first element equals 1.
		if (choice[0] == 1)
		{
			String workspaceToDeleteName = names[choice[1]];
			Workspace workspaceToDelete = workbenchManager.getWorkspaceManager().getWorkspaceByName(workspaceToDeleteName);
			// If saving the dirty objects returns false, the method returns and nothing is
			// deleted.
			if (!workspaceToDelete.saveAllDirtyObjects(false, true, false, true, null))
				return;
			// Navigators and editor areas are cleaned up before the workspace itself is removed.
			for (Iterator iterator = workspaceToDelete.getNavigators().iterator(); iterator.hasNext();)
			{
				Navigator nav = (Navigator) iterator.next();
				nav.cleanup();
			}

			for (Iterator iterator = workspaceToDelete.getEditorAreas().iterator(); iterator.hasNext();)
			{
				EditorArea area = (EditorArea) iterator.next();
				area.clearWholeArea();
			}

			workbenchManager.getWorkspaceManager().removeWorkspace(workspaceToDelete);
		}

	}

	public JComponent getToolbarComponent()
	{
		return null;
	}
}
