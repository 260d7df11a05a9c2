package com.zalvevio.framework.workspace;

import com.zalvevio.api.clc.framework.workspace.toolbox.ClcToolboxTab;
import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxTabManager;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceManager;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/*
 * Manages a menu with a list of the toolboxes. Selecting a menu item shows
 * or hides the tab in the current workspace.
 */
public class ToolboxTabMenuManager implements ToolboxTabManager {
	/**
	 * Menus are found by a component name equal to this key.
	 */
	private static final String toolboxGroupKey = StaticActionGroupDefinitions.VIEW_TOOLBOX_GROUP.getClassKey();

	/**
	 * Keeps registration order for the menu. Descriptions compare by identity, so registering the
	 * same class twice gives two entries.
	 */
	final Set<ClcToolboxTabDescription> descriptions = new LinkedHashSet<ClcToolboxTabDescription>();
	
	private final List<ToolboxTabsChangedListener> tabChangeListeners = new ArrayList<ToolboxTabsChangedListener>();
			
	private final WorkbenchManager workbenchManager;

	public ToolboxTabMenuManager(final WorkbenchManager workbenchManager) {
		this.workbenchManager = workbenchManager;
	}

	public void addToolboxTabChangedListener(ToolboxTabsChangedListener _listener) {
		tabChangeListeners.add(_listener);
	}

	public void removeToolboxTabChangedListener(ToolboxTabsChangedListener _listener) {
		tabChangeListeners.remove(_listener);
	}

	public void registerToolboxTabClass(final Class<? extends ClcToolboxTab> tabClass) {
		final TabClassDescription d = new TabClassDescription(tabClass);
		descriptions.add(d);

		// inform listeners
		for (ToolboxTabsChangedListener _listener : tabChangeListeners) {
			// Listeners are told on the calling thread, before the menu entry exists.
			_listener.toolboxTabAdded(d);
		}

		// On the EDT add a menu entry
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				addTabToMenu(d);
			}
		});
	}

	/*
	 * Rebuilds the toolbox menu later on the EDT.
	 */
	public void refreshToolboxMenu() {
		SwingUtilities.invokeLater(new ToolboxMenuRefresher(this));
	}
	
	/*
	 * This method assumes that the tab-menu exists 
	 */
	private void addTabToMenu(final ClcToolboxTabDescription d) {
		// when adding a single menudescription, add it to the end of toolboxmenu
		final JMenu toolboxMenu = findToolboxMenu();
		// Throws a RuntimeException through findToolboxMenu if the menu cannot be found.
		appendTabMenuItem(toolboxMenu, d);
	}

	void appendTabMenuItem(final JMenu toolboxMenu, final ClcToolboxTabDescription tabDesc) {
		JCheckBoxMenuItem menuItem = createTabMenuItem(tabDesc);
			
		// add a separator when the menu holds only one item
		if (toolboxMenu.getMenuComponentCount() == 1) {
			toolboxMenu.addSeparator();
		}
			
		toolboxMenu.add(menuItem);		
	}
	
	private String menuItemLabel(final ClcToolboxTabDescription tabDesc, final Workspace currentWorkspace) {
		// This creates the current workspace's tab instance as a side effect. If creation fails,
		// the instance is null and this throws.
		return "Show " + tabDesc.getTabInstance(currentWorkspace).getTabTitle() + " Tab";		
	}
	
	private JCheckBoxMenuItem createTabMenuItem(final ClcToolboxTabDescription tabDesc) {
		final WorkspaceManager workspaceManager = workbenchManager.getWorkspaceManager();
		
		// Create the menuitem to be added to the menugroup
		JCheckBoxMenuItem menuItem = new ToolboxTabMenuItem(this, menuItemLabel(tabDesc, workspaceManager.getCurrentWorkspace()), workspaceManager, tabDesc);	
	
		// Add a listener to the menu
		menuItem.addActionListener(new ToolboxTabItemListener(this, workspaceManager, menuItem, tabDesc));
		
		return menuItem;
	}
	
	final JMenu findToolboxMenu() {
		// The search starts from the main frame's menu each call; nothing is cached.
		final JMenu toolboxMenu = findMenu(workbenchManager.getMainFrame().getMenu());
		if (toolboxMenu == null)
			throw new RuntimeException("Could not find the toolbox tab menu (" + toolboxGroupKey + ")");

		return toolboxMenu;
	}
	
	/*
	 * Recursively search the menu hierarchy for the toolbox group
	 */
	private JMenu findMenu(final MenuElement e) {
		
		if (e instanceof JMenu) {
			final JMenu menu = (JMenu) e;

			// menus without a name are skipped
			if (menu.getName() != null && menu.getName().equals(toolboxGroupKey))
				return menu;
		}

		// The search is depth-first, and the first match in menu order wins.
		final MenuElement[] subE = e.getSubElements();
		for (int i=0; i<subE.length; i++) {
			JMenu menu = findMenu(subE[i]);
			if (menu != null)
				return menu;
		}
		
		return null;
	}	
	
	
	/*
	 * public methods to access/return the toolbox tab descriptions
	 */
	
	public Collection<ClcToolboxTabDescription> getToolboxTabDescriptions() {
		// A read-only view of the live set, so later registrations show through it.
		return Collections.unmodifiableSet(descriptions);
	}


	/**
	 * Holds one tab instance per workspace, created on first request.
	 */
	private class TabClassDescription implements ClcToolboxTabDescription {
		private Class<? extends ClcToolboxTab> tabClass;
		/**
		 * Keyed by the Workspace's equals and hashCode. Entries are never removed here.
		 */
		private Map<Workspace,ClcToolboxTab> tabInstances = new HashMap<Workspace,ClcToolboxTab>();

		public TabClassDescription(final Class<? extends ClcToolboxTab> tabClass) {
			this.tabClass = tabClass;
		}
		
		/*
		 * Workspace indexed tab saver. Create a new tab instance if the workspace does not already hold
		 * a tab.
		 */
		public ClcToolboxTab getTabInstance(Workspace workspace) {
			try {
				if (!tabInstances.containsKey(workspace)) {
					// A public constructor taking a WorkbenchManager is preferred. Otherwise a
					// public no-argument constructor is required.
					if (hasConstructor(tabClass, WorkbenchManager.class)) {
						tabInstances.put(workspace, tabClass.getConstructor(WorkbenchManager.class).newInstance(workbenchManager));
					} else {
						tabInstances.put(workspace, tabClass.getConstructor().newInstance());
					}
				}
				return tabInstances.get(workspace);
			} catch (Exception e) {
			    // Any failure is shown to the user and yields null. Nothing is stored, so the next
			    // call tries again.
			    ClcMessages.showError(workbenchManager.getCurrentMainFrame(), "Toolbox tab error", "Couldn't load toolbox tab description", e, BugSubmission.CLC_URL);
				return null;
			}
		}
		
		private boolean hasConstructor(Class<?> c, Class<?>... args) {
			try {
				// getConstructor finds public constructors only.
				Constructor<?> con = c.getConstructor(args);
				return con != null;
			} catch (NoSuchMethodException e) {
				return false;
			}
		}

		public Class<? extends ClcToolboxTab> getToolboxTabClass() {
			return tabClass;
		}
	}
}
