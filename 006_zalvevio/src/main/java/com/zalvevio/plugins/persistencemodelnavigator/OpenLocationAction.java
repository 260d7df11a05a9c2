/*
 * Variant of OpenAction whose applicability also depends on whether the persistence models
 * selected in the persistence-model navigator are active. A flag is ANDed with the inherited
 * appliesTo. It is recomputed when the navigator's current object types change or when that
 * navigator becomes current again. While another navigator is current, the flag is reset to true.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceListener;
import com.zalvevio.api.free.framework.workspace.WorkspaceManager;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.OpenAction;

import java.util.Collection;

import javax.swing.SwingUtilities;

public class OpenLocationAction extends OpenAction {

	public static final String PLUGIN_GROUP = "free";

	private static final long serialVersionUID = 3294157743883111723L;

	/**
	 * Starts true, so the inherited check alone decides until the first update.
	 */
	private boolean enabledByPersistenceModelIsActive = true;

	@Override
	public boolean appliesTo(Class<?>[] types) {
		return super.appliesTo(types) && enabledByPersistenceModelIsActive;
	}

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);

        // Deferred to the Swing event queue; only the navigator of the workspace that is current
        // at that moment is hooked.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final WorkspaceManager workspaceManager = getManager().getWorkspaceManager();
                final Workspace currentWorkspace = workspaceManager.getCurrentWorkspace();
                final PersistenceModelNavigator persistenceModelNavigator = (PersistenceModelNavigator) currentWorkspace.getNavigator("persistencemodel_navigator");
                persistenceModelNavigator.addNavigatorListener(new NavigatorListener() {
                    public void currentObjectsChanged(ClcObject[] oldValue, ClcObject[] newValue) {
                    }

                    public void currentObjectTypesChanged(Class<?>[] oldTypes, Class<?>[] newTypes) {
                        updateEnabled(persistenceModelNavigator);
                    }
                });

                currentWorkspace.addWorkSpaceListener(new WorkspaceListener() {

                    @Override
                    public void currentNavigatorChanged(Navigator newNavigator) {
                        if (persistenceModelNavigator != newNavigator) {
                            enabledByPersistenceModelIsActive = true;
                        } else {
                            updateEnabled(persistenceModelNavigator);
                        }
                    }
                });
            }
        });
    }

    /**
     * Clears the flag and sets it back only when the navigator returns a collection, then clears
     * it again as soon as one model is inactive. Example: null gives false, an empty collection
     * gives true, and two models with one inactive give false.
     */
    private void updateEnabled(PersistenceModelNavigator nav) {
    	enabledByPersistenceModelIsActive=false;
    	Collection<PersistenceModel> pmos = nav.getCurrentPersistenceModels();
    	if (pmos!=null) {
    		enabledByPersistenceModelIsActive=true;
    		for(PersistenceModel pmo : pmos) {
    		    if (!pmo.isActive()) {
                    enabledByPersistenceModelIsActive=false;
                    return;
                }
    		}
    	}
    }
}
