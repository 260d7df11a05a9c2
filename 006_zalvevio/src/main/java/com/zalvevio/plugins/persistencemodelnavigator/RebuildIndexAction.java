/*
 * Provides a "Rebuild Index" menu action for a single selected location. One shared
 * NavigatorListener keeps the enabled state in step with the persistence model navigator, and a
 * workspace listener moves it to the new navigator whenever the workspace changes. execute first
 * checks admin permission. It then either delegates to a server model's remote rebuild, or starts
 * a local RebuildIndexProcess, asking for confirmation first if indexing is already running.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.RebuildIndexProcess;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.IndexStatus;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.ServerPersistenceModel;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.LocationObject;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceManagerListener;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.SwingUtilities;

/**
 * Action that rebuilds the index of the selected location.
 * 
 * 
 */
public class RebuildIndexAction extends ClcAction {

    private static final long serialVersionUID = 5681789120619817431L;
    public static final String CLASSKEY = "rebuild.index";
    public static final String PLUGIN_GROUP = "progene";
    /**
     * Kept as a single instance so that the exact object registered on one navigator can later be
     * removed from it.
     */
    private NavigatorListener listener;

    /**
     * gets name of action
     */
    @Override
    public String getName() {
        return "Rebuild Index";
    }

    /**
     * gets version number
     */
    public double getVersion() {
        return 1.0;
    }

    /**
     * initialize the actions
     */
    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(MNEMONIC_KEY, KeyEvent.VK_R); // Keyboard shortcut

        // add to Group
        StaticActionGroupDefinitions.FILE_LOCATION_ACTIONS_GROUP.addAction(this);

        // initially disabled
        setEnabled(false);

        // create listener
        listener = new NavigatorListener() {
            public void currentObjectsChanged(ClcObject[] oldValue, ClcObject[] newValue) {
                // Do nothing. updateEnabled is called from currentObjectTypesChanged
            }

            public void currentObjectTypesChanged(Class<?>[] oldTypes, Class<?>[] newTypes) {
                // The navigator is looked up at event time from the current workspace, not
                // captured when the listener is created.
                updateEnabled((PersistenceModelNavigator)manager.getWorkspaceManager().getCurrentWorkspace()
                        .getNavigator("persistencemodel_navigator"));
            }
        };

        // defer adding listener until navigators are present.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                PersistenceModelNavigator nav = (PersistenceModelNavigator)manager.getWorkspaceManager()
                        .getCurrentWorkspace().getNavigator("persistencemodel_navigator");
                nav.addNavigatorListener(listener);
                // track changes in navigators
                getManager().getWorkspaceManager().addWorkspaceListener(new WorkspaceManagerListener() {

                    @Override
                    public void workspaceChanged(Workspace oldWorkspace, Workspace newWorkspace) {
                        // remove listener from the old navigator
                        if (oldWorkspace != null) {
                            // Detaching from the old navigator stops its events from toggling this
                            // action after the switch.
                            PersistenceModelNavigator oldnav = (PersistenceModelNavigator)oldWorkspace
                                    .getNavigator("persistencemodel_navigator");
                            oldnav.removeNavigatorListener(listener);
                        }
                        // add new listener
                        PersistenceModelNavigator newnav = (PersistenceModelNavigator)newWorkspace
                                .getNavigator("persistencemodel_navigator");

                        // The state is recomputed right away for the new navigator, then the
                        // listener is attached to track later changes.
                        updateEnabled(newnav);
                        newnav.addNavigatorListener(listener);
                    }

                    @Override
                    public void workspaceAdded(Workspace workspace) {
                    }

                    @Override
                    public void workspaceRemoved(Workspace workspace) {
                    }
                });

            }
        });
    }

    /**
     * gets class key
     */
    @Override
    public String getClassKey() {
        return CLASSKEY;
    }

    /**
     * gets preferred menu location
     */
    @Override
    public int getPreferredMenuLocation() {
        return 20;
    }

    /**
     * can be applied to a single location
     */
    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        // Exactly one selected type, and it must be LocationObject or a subtype; two selected
        // locations, for example, yield false.
        return typeList != null && typeList.length == 1 && LocationObject.class.isAssignableFrom(typeList[0])
                && isEnabled();
    }

    /**
     * not in toolbar
     */
    public boolean isInToolBar() {
        return false;
    }

    /**
     * in menu
     */
    @Override
    public boolean isInMenu() {
        return true;
    }

    /**
     * rebuild index of current location when invoked
     */
    protected void execute(ActionEvent e) {
        // The objects come from whichever navigator is current, not necessarily the persistence
        // model navigator.
        ClcObject[] curObjs = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator()
                .getCurrentObjects();

        // exactly one object is required
        if (curObjs == null || curObjs.length != 1)
            return;

        // get the persistence model for the object
        PersistenceModel pm = curObjs[0].getPersistenceModel();

        // admin permission needed?
        Authenticator auth = pm.getAuthenticator();
        // A model without an authenticator skips the permission check. A failed check shows a
        // message and rebuilds nothing.
        if (auth != null) {
            try {
                auth.checkAdminPermission();
            } catch (PersistenceException _e) {
                ClcMessages.showInformation(manager.getCurrentMainFrame(),
                        "Administrator access is required to rebuild index.", "Operation not allowed");
                return;
            }
        }

        // Server models skip both the index-status check and the confirmation dialog.
        if (pm instanceof ServerPersistenceModel) {
            // use special implementation on the client side for
            // ServerPersistenceModel
            ((ServerPersistenceModel)pm).rebuildIndexRemote();
        } else {
            // in general case the rebuild index process is used
            IndexStatus indexStatus = pm.getIndexStatus();
            // ans starts at 3, the same value the branch below requires, so without a running
            // index the rebuild starts with no dialog. With one running, the dialog's answer must
            // equal 3 to proceed.
            int ans = 3;

            if (indexStatus == IndexStatus.RUNNING) {
                ans = ClcMessages.showConfirm((Component)e.getSource(),
                        "Indexing is already in progress for the location \"" + pm.getName()
                                + "\". Do you want to rebuild the index anyway?",
                        "Index is already being built", 0);
            }

            if (ans == 3) {
                Activity progressMeasurer = new ProgressMeasurer(); // This is a
                                                                    // simple
                                                                    // progress
                                                                    // measurer
                RebuildIndexProcess process = new RebuildIndexProcess(manager, pm, progressMeasurer);
                // The process is added to the process manager before it is started.
                manager.getProcessManager().addProcess(process);
                process.start(); // Start the process
            }
        }
    }

    /**
     * Unlike PersistenceSearchAction, this requires at least one model: a null or empty collection
     * leaves the action disabled. Any inactive model also disables it.
     */
    private void updateEnabled(PersistenceModelNavigator nav) {
        setEnabled(false);
        Collection<PersistenceModel> pmos = nav.getCurrentPersistenceModels();
        if (pmos != null && pmos.size() > 0) {
            setEnabled(true);
            for (PersistenceModel persistenceModel : pmos) {
                if (persistenceModel.isActive() == false) {
                    setEnabled(false);
                    break;
                }
            }
        }
    }

}
