/*
 * Moves selected items out of a recycle bin back into the container they came from. The action
 * starts disabled; after init, a listener on the persistence-model navigator re-evaluates
 * enablement whenever the types of the current objects change, and appliesTo simply mirrors that
 * enabled state. execute runs the restore inside a busy window, one structure at a time, and each
 * move completes through a result handler that reselects the restored item on the Swing thread.
 * Failures thrown while a move is being started are logged, and the last one is shown to the user.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.RecycleBinRestoreSupport;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class RestoreAction extends ClcAction {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, RestoreAction.class.getSimpleName());

    private static final long serialVersionUID = -6291731241682393199L;
    public static final String PLUGIN_GROUP = "free";

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        // The given types are ignored; the enablement computed by updateEnabled alone decides
        // whether the action is offered.
        return isEnabled();
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(ClcAction.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_E));
        StaticActionGroupDefinitions.EDIT_RECYCLE_GROUP.addAction(this);
        // Stays disabled until the navigator first reports a change in selection types.
        setEnabled(false);

        // Deferred to the event queue, so the navigator lookup and listener registration happen
        // after init returns rather than during it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final PersistenceModelNavigator nav = (PersistenceModelNavigator)manager.getWorkspaceManager()
                        .getCurrentWorkspace().getNavigator("persistencemodel_navigator");
                nav.addNavigatorListener(new NavigatorListener() {
                    // Changes to the selection's contents are ignored; only type changes trigger a
                    // re-check.
                    public void currentObjectsChanged(ClcObject[] oldValue, ClcObject[] newValue) {

                    }

                    public void currentObjectTypesChanged(Class<?>[] oldTypes, Class<?>[] newTypes) {
                        updateEnabled(nav);
                    }
                });
            }
        });

    }

    /**
     * Enables only when there is at least one current structure and every one sits directly in a
     * container that supports restore; for example, one item in such a bin plus one in an ordinary
     * folder leaves it disabled, and a null or empty array also leaves it disabled.
     */
    private void updateEnabled(PersistenceModelNavigator nav) {
        setEnabled(false);
        PersistenceStructure[] structures = nav.getCurrentStructures();
        if (structures != null) {
            for (PersistenceStructure struct : structures) {
                PersistenceContainer parent = struct.getParent();
                if (!(parent instanceof RecycleBinRestoreSupport)) {
                    setEnabled(false);
                    return;
                }
            }
            setEnabled(structures.length > 0);
        }
    }

    protected void execute(ActionEvent e) throws Exception {
        // Uses whichever navigator is current; if it is not the persistence-model navigator,
        // nothing happens.
        Navigator nav = this.manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator();

        if (nav instanceof PersistenceModelNavigator) {
            final PersistenceModelNavigator navigator = (PersistenceModelNavigator)nav;
            // Works on the selected structures, whereas enablement looks at the navigator's
            // current structures.
            final PersistenceStructure[] selected = navigator.getSelectedStructures();

            BusyWindow.showBusyMessage("<HTML>Restoring to original folder...<HTML>", manager.getCurrentMainFrame(),
                    new Runnable() {
                public void run() {
                    // Holds only the most recent failure, so when several items fail the user sees
                    // one message while every failure is logged.
                    PersistenceException lastFailed = null;
                    for (final PersistenceStructure struct : selected) {
                        PersistenceModel pm = struct.getPersistenceModel();
                        if (pm != null) {
                            RecycleBin rBin = pm.getRecycleBin();
                            // Items whose model has no recycle bin, or whose recycle bin lacks
                            // restore support, are skipped without any message.
                            if (rBin instanceof RecycleBinRestoreSupport) {
                                try {
                                    PersistenceContainer orig = ((RecycleBinRestoreSupport)rBin)
                                            .getOriginalContainer(struct);
                                    VoidResultHandler handler = new VoidResultHandler() {
                                        @Override
                                        protected void handleResult() {
                                            // Reselection is posted to the Swing event thread,
                                            // where Swing components are meant to be changed.
                                            SwingUtilities.invokeLater(new Runnable() {
                                                @Override
                                                public void run() {
                                                    navigator.setSelectedStructure(struct);
                                                }
                                            });
                                        }

                                        @Override
                                        protected void handleException(PersistenceException e) {
                                            // Errors reported later through the handler are only
                                            // logged; they do not reach lastFailed or the dialog.
                                            LOGGER.error("", e);
                                        }
                                    };

                                    // The move is requested on the original container with the
                                    // structure and two null arguments, and its outcome arrives
                                    // through the handler.
                                    orig.moveBefore(handler, struct, null, null);
                                }
                                catch (PersistenceException e) {
                                    lastFailed = e;
                                    LOGGER.error("", e);
                                }
                            }
                        }
                    }
                    // Shown once, after every selected item has been attempted.
                    if (lastFailed != null) {
                        ClcMessages.showInformation(getManager().getCurrentMainFrame(), lastFailed.getMessage(),
                                "Could not restore", ClcMessages.getDimensionForLongMessage());
                    }
                }
            });
        }
    }

    @Override
    public String getName() {
        return "Restore from Recycle Bin";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 200;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public boolean isInToolBar() {
        return false;
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "restore_action";
    }
}
