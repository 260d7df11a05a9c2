/*
 * Provides a menu action that empties the recycle bins currently selected in the persistence-model
 * navigator. A single listener instance is attached to the navigator of every existing workspace,
 * and to each workspace added later. It is removed when a workspace is removed. Each change of
 * selected types calls refreshEnabled, which enables the action only when the selection is
 * non-empty and every selected structure is a RecycleBin. execute runs in a busy window and calls
 * empty on each selected RecycleBin.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceManagerListener;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Action for emptying the recycle bin(s) from the persistence model navigator.
 *
 */
public class EmptyRecycleBin extends ClcAction {

    private static final long serialVersionUID = 2858193046061751015L;
    /**
     * Name of plugin group for registering action as part of the Free framework.
     */
    public static final String PLUGIN_GROUP = "free";
    // Needed objects
    private final NavigatorListener navigatorListener = new NavigatorListener() {

        public void currentObjectsChanged(ClcObject[] oldSelection, ClcObject[] newSelection) {
        }

        public void currentObjectTypesChanged(Class<?>[] typesOldSelection, Class<?>[] typesNewSelection) {
            refreshEnabled();
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_E));
        StaticActionGroupDefinitions.EDIT_RECYCLE_GROUP.addAction(this);
        // The action stays disabled until the listener first reports a change of selected types.
        setEnabled(false);
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // The raw workspace list is cast to Collection<Workspace> so it can be iterated as
                // workspaces. Each workspace's persistence-model navigator gets the shared
                // listener.
                for (Workspace ws : (Collection<Workspace>) (Collection) manager.getWorkspaceManager().getWorkspaceList()) {
                    ((PersistenceModelNavigator) ws.getNavigator("persistencemodel_navigator")).addNavigatorListener(navigatorListener);
                }
                manager.getWorkspaceManager().addWorkspaceListener(new WorkspaceManagerListener() {

                    @Override
                    public void workspaceChanged(Workspace oldWorkspace, Workspace newWorkspace) {
                    }

                    @Override
                    public void workspaceAdded(final Workspace workspace) {
                        // For a newly added workspace, attaching the listener is deferred to a
                        // later event-loop turn. The navigator is also null-checked before the
                        // listener is added.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                PersistenceModelNavigator nav = (PersistenceModelNavigator) workspace.getNavigator("persistencemodel_navigator");
                                if (nav != null) {
                                    nav.addNavigatorListener(navigatorListener);
                                }
                            }
                        });
                    }

                    @Override
                    public void workspaceRemoved(Workspace ws) {
                        // On removal the listener is detached at once, with the same null guard.
                        PersistenceModelNavigator nav = (PersistenceModelNavigator) ws.getNavigator("persistencemodel_navigator");
                        if (nav != null) {
                            nav.removeNavigatorListener(navigatorListener);
                        }
                    }
                });
            }
        });
    }

    // Only enable when selected a recyclebin
    private void refreshEnabled() {
        // The enabled state is computed from the current workspace's navigator, whichever
        // workspace's listener fired.
        PersistenceModelNavigator nav = (PersistenceModelNavigator) manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
        // The flag is cleared first, so a null selection or a mixed selection leaves the action
        // disabled.
        setEnabled(false);
        PersistenceStructure[] all = nav.getCurrentStructures();
        if (all != null) {
            for (PersistenceStructure s : all) {
                // A single structure that is not a RecycleBin disables the action. For example, a
                // bin plus a folder stops the loop here.
                if (!(s instanceof RecycleBin)) {
                    setEnabled(false);
                    return;
                }
            }
            // An empty array gives false. Two selected bins pass the loop and give true.
            setEnabled(all.length > 0);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean appliesTo(Class<?>[] cottes) {
        // The parameter is ignored. Applicability follows the flag that refreshEnabled sets.
        return isEnabled();
    }

    /**
     * Get name of the action.
     *
     * @return the string shown in the menu as the name
     */
    @Override
    public String getName() {
        return "Empty";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassKey() {
        return "empty_recycle";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getVersion() {
        return 1.0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPreferredMenuLocation() {
        // This action's preferred menu location is 210; EmptyAllRecycleBins uses 211.
        return 210;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isInToolBar() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInMenu() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public JComponent getToolbarComponent() {
        // No toolbar component is provided, matching isInToolBar returning false.
        return null;
    }

    /**
     * Creates the default icon.
     *
     * @return icon
     */
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/fulltrash");
    }

    /**
     * Empties the selected recycle bins.
     *
     * @param e action event
     */
    protected void execute(ActionEvent e) {
        // emptyType is fixed at 3, so the single case always runs.
        int emptyType = 3;
        switch (emptyType) {
            case 3:
                BusyWindow.showBusyMessage("<HTML>Emptying recycle bin.<HTML>", manager.getCurrentMainFrame(), new Runnable() {

                    @Override
                    public void run() {
                        // The navigator and its selection are read again when the runnable runs.
                        Navigator nav = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator();
                        if (nav instanceof PersistenceModelNavigator) {
                            for (PersistenceStructure structure : ((PersistenceModelNavigator) nav).getCurrentStructures()) {
                                // Selected structures that are not recycle bins are skipped, so in
                                // a mixed selection only the bins are emptied.
                                if (!(structure instanceof RecycleBin)) {
                                    continue;
                                }
                                ((RecycleBin) structure).empty();
                            }
                        }
                    }
                });
                break;
        }
    }
}
