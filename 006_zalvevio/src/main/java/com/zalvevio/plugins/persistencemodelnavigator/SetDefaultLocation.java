/*
 * Makes the persistence model of the single selected location the default model. The action starts
 * disabled and keeps one NavigatorListener that re-evaluates enablement whenever selection types
 * change. After init, that listener is attached to the current workspace's persistence-model
 * navigator and moved to the new workspace's navigator on each workspace change. appliesTo
 * combines the selection type with the enabled state, and execute passes the model id to
 * PersistenceModelManager.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.ServerPersistenceModel;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.LocationObject;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceManagerListener;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.SwingUtilities;

public class SetDefaultLocation extends DefaultClcAction {

    private static final long serialVersionUID = 6515591789389877484L;
    public static final String CLASSKEY = "setdefaultlocation";
    public static final String PLUGIN_GROUP = "progene";
    /**
     * Kept as a field so that the same instance can be removed from the old workspace's navigator
     * and added to the new one.
     */
    private NavigatorListener listener;

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        // Offered only when the selection has exactly one type, that type is a location or a
        // subtype of it, and the action is enabled.
        return typeList != null && typeList.length == 1 && LocationObject.class.isAssignableFrom(typeList[0])
                && isEnabled();
    }

    @Override
    public String getName() {
        return "Set as Default Location";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 10;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(ClcAction.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_S));
        StaticActionGroupDefinitions.FILE_LOCATION_ACTIONS_GROUP.addAction(this);

        this.listener = new NavigatorListener() {

            @Override
            public void currentObjectsChanged(ClcObject[] oldSelection, ClcObject[] newSelection) {
            }

            @Override
            public void currentObjectTypesChanged(Class<?>[] oldSelection, Class<?>[] newSelection) {
                // Looks up the navigator of the current workspace at the moment of the event,
                // rather than using one captured earlier.
                PersistenceModelNavigator nav = (PersistenceModelNavigator)manager
                        .getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
                updateEnabled(nav);
            }
        };
        setEnabled(false);
        // Deferred to the event queue, so registration runs after init returns.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                PersistenceModelNavigator nav = (PersistenceModelNavigator)manager.getWorkspaceManager()
                        .getCurrentWorkspace().getNavigator("persistencemodel_navigator");
                nav.addNavigatorListener(SetDefaultLocation.this.listener);

                SetDefaultLocation.this.getManager().getWorkspaceManager()
                        .addWorkspaceListener(new WorkspaceManagerListener() {

                            @Override
                            public void workspaceChanged(Workspace oldWorkspace, Workspace newWorkspace) {
                                // oldWorkspace can be null, and in that case there is no listener
                                // to remove.
                                if (oldWorkspace != null) {
                                    PersistenceModelNavigator oldnav = (PersistenceModelNavigator)oldWorkspace
                                            .getNavigator("persistencemodel_navigator");
                                    oldnav.removeNavigatorListener(SetDefaultLocation.this.listener);
                                }
                                PersistenceModelNavigator newnav = (PersistenceModelNavigator)newWorkspace
                                        .getNavigator("persistencemodel_navigator");
                                // Re-evaluated at once for the new navigator's current models,
                                // rather than waiting for its next type-change event.
                                updateEnabled(newnav);
                                newnav.addNavigatorListener(SetDefaultLocation.this.listener);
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

    @Override
    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return CLASSKEY;
    }

    protected void execute(ActionEvent e) {
        // Reads the current objects from the workspace manager's container rather than from the
        // navigator; anything other than exactly one object does nothing.
        ClcObject[] objs = this.manager.getWorkspaceManager().getCurrentObjectsContainer().getCurrentObjects();
        if (objs != null && objs.length == 1) {
            try {
                // The id of the selected object's model becomes the default; a
                // PersistenceException is shown in an error dialog.
                PersistenceModelManager.getInstance().setDefaultPersistenceModel(
                        objs[0].getPersistenceModel().getId());
            }
            catch (PersistenceException e1) {
                ClcMessages.showError(this.manager.getCurrentMainFrame(), "Error", e1.getMessage());
            }
        }
    }

    /**
     * Enabled only when the navigator and its model collection both exist and every model is
     * active and not a server model; for example, one inactive model disables it, while an empty
     * collection leaves it enabled.
     */
    private void updateEnabled(PersistenceModelNavigator nav) {
        setEnabled(false);
        if (nav == null)
            return;
        Collection<PersistenceModel> pmos = nav.getCurrentPersistenceModels();
        if (pmos != null) {
            setEnabled(true);
            for (Iterator<PersistenceModel> iterator = pmos.iterator(); iterator.hasNext();) {
                PersistenceModel persistenceModel = iterator.next();
                // The first model that fails the test ends the scan and leaves the action
                // disabled.
                if (!persistenceModel.isActive() || persistenceModel instanceof ServerPersistenceModel) {
                    setEnabled(false);
                    return;
                }
            }

        }

    }
}
