/*
 * Keeps an ordered registry of toolbox tab descriptions, each wrapping a tab class and creating
 * one tab instance per workspace on first request, by reflection. Registering a class first tells
 * listeners on the calling thread, then, on the Swing event thread, adds a checkbox item to the
 * toolbox menu, found by searching the main frame's menu tree for a menu whose name is the toolbox
 * group's class key. Each checkbox shows or hides its tab in the current workspace's toolbox view,
 * and re-reads its checked state from that view whenever Swing asks for its icon.
 * initAllMenuItemsAgain rebuilds that menu from the static group items plus every registered
 * description.
 */
package com.zalvevio.framework.workspace.toolbox;

import com.zalvevio.api.clc.framework.workspace.toolbox.ClcToolboxTab;
import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxTabManager;
import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxView;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceManager;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

public class ToolboxTabManagerImpl implements ToolboxTabManager {

    /**
     * Descriptions have no equals of their own, so each registration makes a distinct entry even
     * for a class already registered.
     */
    private class ClcToolboxTabDescriptionImpl implements ToolboxTabManager.ClcToolboxTabDescription {

        private Class<? extends ClcToolboxTab> tabClass;
        /**
         * One instance of the ClcToolboxTab (or implementation of) per
         * workspace.
         */
        private Map<Workspace, ClcToolboxTab> instances = new HashMap<>();

        public ClcToolboxTabDescriptionImpl(Class<? extends ClcToolboxTab> tabClass) {
            this.tabClass = tabClass;
        }

        @Override
        public ClcToolboxTab getTabInstance(Workspace workspace) {
            try {
                // The first request for a workspace builds and caches the instance. The public
                // constructor used is (WorkbenchManager, Workspace) if present, else
                // (WorkbenchManager), else the no-argument one. If none exists, getConstructor
                // throws and the catch below handles it.
                if (!instances.containsKey(workspace)) {
                    ClcToolboxTab instance;
                    if (hasConstructor(tabClass,
                            WorkbenchManager.class, Workspace.class)) {
                        instance = tabClass.getConstructor(WorkbenchManager.class, Workspace.class).newInstance(workbenchManager, workspace);
                    } else if (hasConstructor(tabClass,
                            WorkbenchManager.class)) {
                        instance = tabClass.getConstructor(WorkbenchManager.class).newInstance(workbenchManager);
                    } else {
                        instance = tabClass.getConstructor().newInstance();
                    }
                    instances.put(workspace, instance);
                }
                return instances.get(workspace);
            } catch (Exception e) {
                // Any failure, such as a missing constructor or an exception thrown inside one,
                // shows an error dialog and yields null. Nothing is cached then, so a later call
                // tries again.
                ClcMessages.showError(workbenchManager.getCurrentMainFrame(), "Toolbox tab error", "Couldn't load toolbox tab description", e, BugSubmission.CLC_URL);
                return null;
            }
        }

        private boolean hasConstructor(Class<?> tabClass, Class<?>... constructorClasses) {
            try {
                // getConstructor only sees public constructors and throws rather than returning
                // null, so reaching the comparison means a match was found.
                return tabClass.getConstructor(constructorClasses) != null;
            } catch (NoSuchMethodException e) {
                return false;
            }
        }

        public Class<? extends ClcToolboxTab> getToolboxTabClass() {
            return tabClass;
        }
    }

    private static final String TOOLBOX_TAB_MENU_CLASSKEY = StaticActionGroupDefinitions.VIEW_TOOLBOX_GROUP.getClassKey();
    private final WorkbenchManager workbenchManager;
    /**
     * Insertion order decides menu order and the order in which views add their tabs.
     */
    private final Set<ToolboxTabManager.ClcToolboxTabDescription> toolboxTabsDescriptions = new LinkedHashSet<>();
    
    private final List<ToolboxTabManager.ToolboxTabsChangedListener> listeners = new ArrayList<>();
    
    public ToolboxTabManagerImpl(final WorkbenchManager workbenchManager) {
        this.workbenchManager = workbenchManager;
    }
    
    @Override
    public void addToolboxTabChangedListener(ToolboxTabsChangedListener listener) {
        listeners.add(listener);
    }
    
    public void removeToolboxTabChangedListener(ToolboxTabsChangedListener listener) {
        listeners.remove(listener);
    }
    
    @Override
    public void registerToolboxTabClass(final Class<? extends ClcToolboxTab> clcToolboxTabClass) {
        final ClcToolboxTabDescription tabDescription = new ClcToolboxTabDescriptionImpl(clcToolboxTabClass);
        toolboxTabsDescriptions.add(tabDescription);
        
        // Listeners run synchronously before the menu changes. The toolbox view's listener adds
        // the tab to its pane here.
        for (final ToolboxTabsChangedListener l : listeners) {
            l.toolboxTabAdded(tabDescription);
        }
        
        // The menu change is deferred to the event thread because addMenuItem must run there.
        SwingUtilities.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                addMenuItem(tabDescription);
            }
        });
    }
    
    public void initAllMenuItemsAgain() {
        SwingUtilities.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                final JMenu toolboxMenu = getToolboxTabMenu();
                // The menu is cleared and refilled with the static group items first and then one
                // item per description, so the separator rule in addMenuItem sees the same layout
                // as on first build.
                toolboxMenu.removeAll();
                
                for (JMenuItem menuItem : StaticActionGroupDefinitions.VIEW_TOOLBOX_TAB_GROUP.getMenuItems())
                {
                    toolboxMenu.add(menuItem);    
                }
                
                for (ClcToolboxTabDescription tabDescription : toolboxTabsDescriptions) {
                    addMenuItem(toolboxMenu, tabDescription);
                }
            }
        });
        
    }
    
    /**
     * The calling code MUST ensure that this method is executed on the
     * event-dispatch thread.
     */
    private void addMenuItem(ClcToolboxTabDescription tabDescription) {
        addMenuItem(getToolboxTabMenu(), tabDescription);
    }
    
    private void addMenuItem(JMenu toolboxTabMenu, ClcToolboxTabDescription tabDescription) {
        final JCheckBoxMenuItem menuItem = createMenuItemFromToolboxTab(tabDescription);
        
        // A separator is added only when exactly one component is present. With one static item,
        // the first tab item gets a separator before it; the next call sees three components and
        // adds none.
        if (toolboxTabMenu.getMenuComponentCount() == 1) {
            toolboxTabMenu.addSeparator();
        }
        toolboxTabMenu.add(menuItem);
    }
    
    private String getTabLabel(ClcToolboxTabDescription tabDesc, Workspace workspace) {
        // This creates the tab instance for the workspace if it does not exist yet; a title of
        // "Processes" gives "Show Processes Tab".
        return "Show " + tabDesc.getTabInstance(workspace).getTabTitle() + " Tab";
    }
    
    /**
     * The calling code MUST ensure that this method is executed on the
     * event-dispatch thread.
     */
    private JCheckBoxMenuItem createMenuItemFromToolboxTab(final ClcToolboxTabDescription tabDesc) {
        final WorkspaceManager workspaceManager = workbenchManager.getWorkspaceManager();
        // The label is fixed from the workspace current at creation; later workspace switches do
        // not change it.
        final JCheckBoxMenuItem item = new JCheckBoxMenuItem(this.getTabLabel(tabDesc,
                workspaceManager.getCurrentWorkspace())) {

            private static final long serialVersionUID = -4899907884959710930L;
            
            // Keep the menu item and the tab synchronized; if the tab is hidden
            // by other means than this action, then the menu item should be
            // unselected.
            @Override
            public Icon getIcon() {
                // Update the selection state
                final ToolboxView toolboxView = workspaceManager.getCurrentWorkspace().getWorkspaceView().getCalculationPanel();
                // The view is looked up on every call, so the checked state follows whichever
                // workspace is current when the item is painted.
                this.setSelected(toolboxView.isToolboxTabShown(tabDesc));
                
                return super.getIcon();
            }
        };
        
        // Register listener
        item.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // By the time listeners run, the checkbox has already toggled, so isSelected gives
                // the new wanted state.
                final ToolboxView toolboxView = workspaceManager.getCurrentWorkspace().getWorkspaceView().getCalculationPanel();
                
                if (item.isSelected()) {
                    toolboxView.showToolboxTab(tabDesc);
                }
                else {
                    toolboxView.hideToolboxTab(tabDesc);
                }
            }
        });
        
        return item;
    }
        
    private JMenu getToolboxTabMenu() {
        final JMenu menu = getToolboxTabMenu(workbenchManager.getMainFrame().getMenu());
        
        if (menu == null) {
            // Throws unchecked rather than returning null, so callers never get a missing menu.
            throw new RuntimeException("Could not find the toolbox tab menu ("+TOOLBOX_TAB_MENU_CLASSKEY+")");
        }
        return menu;
    }
    
    private JMenu getToolboxTabMenu(final MenuElement menu) {
        // Depth-first search over menus and popup menus; the first menu whose name equals the
        // class key wins.
        if (menu instanceof JMenu && ((JMenu)menu).getName().equals(TOOLBOX_TAB_MENU_CLASSKEY)) {
            return (JMenu)menu;
        }
    
        for (MenuElement m : menu.getSubElements()) {
            final JMenu resultMenu = getToolboxTabMenu(m);
            
            if (resultMenu != null) {
                return resultMenu;
            }
        }
        
        return null;
    }

    
    @Override
    public Collection<ClcToolboxTabDescription> getToolboxTabDescriptions() {
        // Read-only view of the live set, so later registrations show up in it.
        return Collections.unmodifiableSet(toolboxTabsDescriptions);
    }

}
