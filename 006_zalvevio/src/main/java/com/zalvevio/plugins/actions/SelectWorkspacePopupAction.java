/*
 * Toolbar action that, when pressed, builds a new popup menu listing the workspaces by name. A
 * separator follows, then items for the actions registered as create_workspace and
 * delete_workspace. Choosing a workspace item makes it current by passing the item's text to the
 * workspace manager. The menu is rebuilt on each run, so it reflects the workspace list of that
 * moment, and it is displayed only when the event source is a ToolbarButton.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.framework.toolbar.ToolbarButton;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * Action for quick selection of the current workspace.
 * <p>
 * This action shows a popup menu of workspaces below its toolbar button.
 *
 */
public class SelectWorkspacePopupAction extends ClcAction {

	/** Plugin group of this action.
	 *
	 */
	public static final String PLUGIN_GROUP = "free";

	private static final long serialVersionUID = 1155779182299510374L;

	public SelectWorkspacePopupAction() {

	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#appliesTo(java.lang.Class[])
	 */
	public boolean appliesTo(Class<?>[] types) {
		// Always applicable, whatever the types.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#init(com.zalvevio.api.free.workbench.WorkbenchManager)
	 */
	public void init(WorkbenchManager manager) {
		super.init(manager);

		// Registered in the edit-preferences group although isInMenu is false.
		StaticActionGroupDefinitions.EDIT_PREFERENCES_GROUP
		.addAction(this);
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#createIcon()
	 */
	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/winsys");
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getName()
	 */
	public String getName() {
		return "Select Workspace";
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getVersion()
	 */
	public double getVersion() {
		return 1.0;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getClassKey()
	 */
	public String getClassKey() {
		return "selectworkspacepopup_action";
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getPreferredMenuLocation()
	 */
	public int getPreferredMenuLocation() {
		return 10;
	}

	public boolean isInToolBar() {
		return true;
	}

	public boolean isInMenu() {
		return false;
	}

	/**
	 * Short text shown as the toolbar description for the button.
	 */
	public String getToolbarDescription() {
		return "Workspace";
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#execute(java.awt.event.ActionEvent)
	 */
	protected void execute(ActionEvent e) {
		// Collect the list of workspaces
		Collection<Workspace> wsList = getManager().getWorkspaceManager().getWorkspaceList();

		// Construct the menu
		JPopupMenu menu = new ClcPopupMenu();
		for (Iterator<Workspace> iterator = wsList.iterator(); iterator.hasNext();) {
			Workspace workspace = iterator.next();
			JMenuItem item = new JMenuItem(workspace.getName());
			// The current workspace's entry is disabled by comparing names, so it cannot be chosen
			// again.
			if (workspace.getName().equals(getManager().getWorkspaceManager().getCurrentWorkspace().getName())) {
				item.setEnabled(false);
			}
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (e.getSource() instanceof JMenuItem) {
						// The item text is the workspace name, so the name is the key used to
						// switch workspaces.
						String newWS = ((JMenuItem) e.getSource()).getText();
						getManager().getWorkspaceManager().setCurrentWorkspace(newWS);
					}
				}
			});
			// An empty icon is set on each workspace item.
			item.setIcon(EmptyIcon.getInstance());
			menu.add(item);
		}

		menu.add(new JSeparator());
		// The create and delete items reuse the actions the action manager holds under these class
		// keys.
		JMenuItem newWS = new JMenuItem(getManager().getActionManager().getAction("create_workspace"));
		menu.add(newWS);
		JMenuItem delWS = new JMenuItem(getManager().getActionManager().getAction("delete_workspace"));
		menu.add(delWS);

		// Show the menu
		if (e.getSource() instanceof ToolbarButton) {
			int x = 0;
			int y = 0;
			// The menu opens just below the button. For example, a button 24 pixels high gives
			// position (0, 24); a null size leaves it at (0, 0).
			Dimension dim = ((ToolbarButton) e.getSource()).getSize();
			if (dim != null) {
				x = 0;
				y = dim.height;
			}
			// Any other source builds the menu but never shows it.
			menu.show(((ToolbarButton) e.getSource()), x, y);
		}
	}

	public JComponent getToolbarComponent() {
		return null;
	}

}
