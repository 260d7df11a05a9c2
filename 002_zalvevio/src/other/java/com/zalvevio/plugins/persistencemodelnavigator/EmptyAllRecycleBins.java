/*
 * Provides a menu action that empties every user recycle bin of a persistence model, offered only
 * to users with administrator rights. init adds the action to the file-location group and starts
 * it disabled. On a later Swing event-loop turn, init attaches a listener to the current
 * workspace's persistence-model navigator, so each change of selected types calls
 * updateEnabledState. That method enables the action only for a single selected PersistenceModel
 * that supports user recycle bins, has an authenticator and passes the admin check, using
 * AdminPermissionCache to avoid repeated server checks. execute checks permission again inside a
 * busy window before emptying.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.HasUserRecycleBins;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Action to empty all recycle bins in the current persistence model.
 */
public class EmptyAllRecycleBins extends ClcAction {

    private static final long serialVersionUID = -6752345147177411882L;

    /***
     * ID of the plugin group used to identify individual plugins as coming with Free.
     */
    public static final String PLUGIN_GROUP = "free";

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
    public String getClassKey() {
        return "empty_all_recycle_bins";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean appliesTo(Class<?>[] classes) {
        // The classes argument is ignored. Applicability mirrors the enabled flag that
        // updateEnabledState maintains.
        return isEnabled();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "Empty All Recycle Bins";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPreferredMenuLocation() {
        // EmptyRecycleBin returns 210, so this action's preferred menu location is one step after
        // it.
        return 211;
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
     * Creates the default icon.
     *
     * @return default icon
     */
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/fulltrash");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
        StaticActionGroupDefinitions.FILE_LOCATION_ACTIONS_GROUP.addAction(this);

        // The action stays disabled until the navigator listener first reports a change of
        // selected types.
        setEnabled(false);
        // Deferred with invokeLater, so the navigator is looked up only when the event queue
        // reaches this runnable. Only the navigator of the workspace that is current at that
        // moment gets the listener.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The navigator is looked up by the key "persistencemodel_navigator" and cast.
                // EmptyRecycleBin uses the same key.
                final PersistenceModelNavigator nav = (PersistenceModelNavigator)manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
                nav.addNavigatorListener(new NavigatorListener() {
                    public void currentObjectsChanged(ClcObject[] oldSelection, ClcObject[] newSelection) {
                    }
                    // Only changes in the selected types re-evaluate the enabled state. The
                    // object-change callback is left empty.
                    public void currentObjectTypesChanged(Class<?>[] typesOldSelection, Class<?>[] typesNewSelection) {
                        updateEnabledState(nav);
                    }
                });
            }
        });
    }

    private void updateEnabledState(PersistenceModelNavigator navigator) {
        // The flag is cleared first, so every early return below leaves the action disabled.
        setEnabled(false);

        PersistenceStructure[] currentStructures = navigator.getCurrentStructures();
        // For example, selecting two structures, or one structure that is not a PersistenceModel,
        // fails this test and the action stays disabled.
        if (currentStructures != null && currentStructures.length == 1 && currentStructures[0] instanceof PersistenceModel) {
            PersistenceModel persistenceModel = currentStructures[0].getPersistenceModel();
            Authenticator authenticator = persistenceModel.getAuthenticator();
            if (authenticator != null) {
                // Looked up by the model id. A null result means this model has not been checked
                // yet, so the server is asked further down.
                Boolean e = (Boolean) AdminPermissionCache.getCache().get(persistenceModel.getId());

                if (persistenceModel instanceof HasUserRecycleBins) {
                    // A cached true enables the action at once, with no server round trip.
                    if (e != null && e) { // cached true so try to enable
                        setEnabled(true);
                        return;
                    }
                    // A cached false keeps the action disabled. Note that this method itself only
                    // ever stores true.
                    if (e != null && !e) {
                        return;
                    }

                    // Go to server
                    try {
                        // If permission is denied, checkAdminPermission throws
                        // PersistenceException. Nothing is cached in that case, so the next
                        // selection change asks the server again.
                        authenticator.checkAdminPermission();
                        AdminPermissionCache.put(persistenceModel.getId(), true);
                        setEnabled(true);
                        return;
                    } catch (PersistenceException e1) {
                        return;
                    }
                } else {
                    return;
                }
            } else { // authenticator is null
                return;
            }

        } else { // no structures or more than one selected
            return;
        }
    }

    protected void execute(ActionEvent e) throws Exception {
        // emptyType is fixed at 3, so the single case always runs.
        int emptyType = 3;
        switch (emptyType) {
            case 3:
                // The runnable runs while a busy message is shown over the current main frame.
                BusyWindow.showBusyMessage("<HTML>Emptying all recycle bins.<HTML>", manager.getCurrentMainFrame(), new Runnable() {
                    @Override
                    public void run() {
                        // The current navigator is read again at run time. If it is not a
                        // PersistenceModelNavigator, nothing is emptied.
                        Navigator currentNavigator = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator();
                        if (currentNavigator instanceof PersistenceModelNavigator) {
                            PersistenceModel currentPersistenceModel = ((PersistenceModelNavigator) currentNavigator).getCurrentPersistenceModel();
                            Authenticator authenticator = currentPersistenceModel.getAuthenticator();
                            if (authenticator != null) {
                                try {
                                    // Permission is checked again before emptying. A denial shows
                                    // the information dialog, while a null authenticator skips the
                                    // work with no message.
                                    authenticator.checkAdminPermission();
                                    ((HasUserRecycleBins)currentPersistenceModel).emptyAllRecycleBins();
                                } catch (PersistenceException e1) {
                                    ClcMessages.showInformation(manager.getCurrentMainFrame(), "All recycle bins in " + currentPersistenceModel.getName() + " could not be emptied, since you need administrator rights.", "Need administrator rights");
                                }
                            }
                        }
                    }
                });
                break;
        }
    }
}
