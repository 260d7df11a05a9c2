/*
 * Offers a menu action that permanently empties the recycle bins selected in the persistence-model
 * navigator. A shared navigator listener is attached to each workspace's navigator and follows
 * workspaces as they are added or removed. Each change of the current object types recomputes the
 * enabled state, which appliesTo simply reports. Running the action asks for confirmation and
 * marks each selected bin with prepareEmptyRecycleBin. It then empties the bins one by one on a
 * separate thread, reporting each finished bin through Edt.execute.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceManagerListener;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class EmptyRecycleBin extends ClcAction {
    private static final long serialVersionUID = 2858193046061751015L;

    public static final String PLUGIN_GROUP = "free";

    /**
     * One shared instance, so the object passed to addNavigatorListener is the same one later
     * passed to removeNavigatorListener.
     */
    private final NavigatorListener navListener = new Enabler();

    /**
     * Marked transient so serializing the action skips this anonymous listener, which, unlike
     * Enabler, does not implement Serializable.
     */
    private final transient WorkspaceManagerListener wsMangrListener = new WorkspaceManagerListener() {
		@Override
		public void workspaceChanged(Workspace oldWorkspace, Workspace newWorkspace) {
			// ignore
		}

		@Override
		public void workspaceAdded(final Workspace workspace) {
			// Lookup and registration are posted to the Swing event queue rather than run inside
			// the callback; a workspace without this navigator is left alone.
			SwingUtilities.invokeLater(
                    () -> {
                        PersistenceModelNavigator nav = (PersistenceModelNavigator) workspace.getNavigator("persistencemodel_navigator");
                        if (nav!=null)
                            nav.addNavigatorListener(navListener);
                    }
            );
		}

		@Override
		public void workspaceRemoved(Workspace workspace) {
			PersistenceModelNavigator nav = (PersistenceModelNavigator) workspace.getNavigator("persistencemodel_navigator");
			if (nav!=null)
				nav.removeNavigatorListener(navListener);
		}

    };

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
        StaticActionGroupDefinitions.EDIT_RECYCLE_GROUP.addAction(this);

        // Stays disabled until a current-object-type change lets updateEnabled inspect the
        // selection.
        setEnabled(false);

        // Deferred to the Swing event queue; it hooks every workspace that already exists before
        // listening for workspaces added or removed later.
        SwingUtilities.invokeLater(
                () -> {
                    Collection<Workspace> workspaceList = manager.getWorkspaceManager().getWorkspaceList();
                    Iterator<Workspace> iterator = workspaceList.iterator();
                    while (iterator.hasNext()) {
                        Workspace ws = iterator.next();
                        final PersistenceModelNavigator nav = (PersistenceModelNavigator) ws.getNavigator("persistencemodel_navigator");
                        nav.addNavigatorListener(navListener);
                    }
                    manager.getWorkspaceManager().addWorkspaceListener(wsMangrListener);

                }
        );
    }

    /**
     * Enabled only when at least one structure is current and every one of them is a RecycleBin.
     */
    private void updateEnabled() {
        PersistenceModelNavigator nav = (PersistenceModelNavigator) manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
        setEnabled(false);
        PersistenceStructure[] structures = nav.getCurrentStructures();
        // The length check is needed because allMatch on an empty stream is true. Example: [bin]
        // enables, [bin, folder] disables, and an empty array disables.
        if (structures != null && structures.length > 0 && Arrays.stream(structures).allMatch(struct -> struct instanceof RecycleBin)) {
            setEnabled(true);
        }
    }

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        return isEnabled();
    }

    public EmptyRecycleBin() {
    }

    @Override
    public String getName() {
        return "Empty Recycle Bin";
    }

    @Override
    public String getClassKey() {
        return "empty_recycle";
    }

    public double getVersion() {
        return 1.0D;
    }

    @Override
    public int getPreferredMenuLocation() {
        return 210;
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/fulltrash");
    }

    protected void execute(ActionEvent e) {
        // JOptionPane.YES_OPTION and OK_OPTION share the value 0, so OK continues; Cancel or
        // closing the dialog returns with nothing changed.
        if (JOptionPane.showConfirmDialog(getManager().getCurrentMainFrame(), "Do you want to permanently delete the content of the Recycle bin", "Empty Recycle bin", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        // Uses whichever navigator is current; if it is not the persistence-model navigator,
        // nothing is emptied even after confirming.
        Navigator nav = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator();
        if (nav instanceof PersistenceModelNavigator) {
            PersistenceModelNavigator pModelNav = (PersistenceModelNavigator) nav;
            // Only selected nodes whose structure is a RecycleBin are prepared and queued, in
            // selection order; other selected nodes are ignored.
            PersistenceStructureNode[] currentNodes = pModelNav.getSelectedNodes(false);
            List<RecycleBin> binsToEmpty = new LinkedList<>();
            for (PersistenceStructureNode node : currentNodes) {
                PersistenceStructure struct = node.get();
                if (struct instanceof RecycleBin) {
                    pModelNav.prepareEmptyRecycleBin(node);
                    binsToEmpty.add((RecycleBin) struct);
                }
            }
            // From here on, the list is used only by the runnable.
            new Thread(new EmptyRecycleBinsRunnable(binsToEmpty, pModelNav), "Empty recycle bins").start();
        }
    }

    /**
     * A bin leaves the list only after empty() returns and its completion callback is queued, so
     * the list holds exactly the bins not yet finished.
     */
    private final class EmptyRecycleBinsRunnable implements Runnable {
        private final List<RecycleBin> binsToEmpty;
        private final PersistenceModelNavigator pModelNav;

        private EmptyRecycleBinsRunnable(List<RecycleBin> binsToEmpty, PersistenceModelNavigator pModelNav) {
            this.binsToEmpty = binsToEmpty;
            this.pModelNav = pModelNav;
        }

        @Override
        public void run() {
            try {
                while (!binsToEmpty.isEmpty()) {
                    RecycleBin recycleBin = binsToEmpty.get(0);
                    recycleBin.empty();
                    Edt.execute(
                            () -> {
                                pModelNav.doneEmptyingRecyclebin(recycleBin);
                            }
                    );
                    binsToEmpty.remove(0);
                }
            } finally {
                // Runs on every exit. After a normal finish the list is empty and this does
                // nothing; if empty() throws, each bin still queued, including the failing one, is
                // still passed to doneEmptyingRecyclebin to match its earlier
                // prepareEmptyRecycleBin call.
                Edt.execute(
                        () -> {
                            Iterator<RecycleBin> iterator = binsToEmpty.iterator();
                            while (iterator.hasNext()) {
                                RecycleBin recycleBin = iterator.next();
                                pModelNav.doneEmptyingRecyclebin(recycleBin);
                            }
                        }
                );
            }
        }
    }

    /**
     * Reacts only to changes in the current object types; object changes alone leave the enabled
     * state as it is.
     */
    private class Enabler implements NavigatorListener, Serializable {
        private static final long serialVersionUID = 7740960190920194029L;

        public void currentObjectsChanged(ClcObject[] oldValue, ClcObject[] newValue) {
        }

        public void currentObjectTypesChanged(Class<?>[] oldTypes, Class<?>[] newTypes) {
            updateEnabled();
        }

    }
}
