/*
 * Narrows the inherited open action so it is enabled only while every location selected in the
 * persistence model navigator is active. The navigator listener is registered through the Swing
 * event queue, so the navigator lookup runs after init has returned. The enabled flag is then
 * recomputed each time the selected object types change.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.OpenAction;

import java.util.Collection;

import javax.swing.SwingUtilities;

public class OpenLocationAction extends OpenAction {


    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 3294157743883111723L;


    /**
     *
     * @return True only if this action is enabled and its superclass returns true.
     *
     */
    @Override
    public boolean appliesTo(Class<?>[] selectedDataTypes) {
        // Both the inherited check and the enabled flag kept by updateEnabledState must pass.
        return super.appliesTo(selectedDataTypes) && isEnabled();
    }

    /**
     * {@inheritDoc} This method also registers a listener that updates the enabled state when the navigator's
     * selection changes.
     */
    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                final PersistenceModelNavigator navigator = (PersistenceModelNavigator) getManager().getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
                navigator.addNavigatorListener(new NavigatorListener() {

                    public void currentObjectTypesChanged(Class<?>[] currentObjectTypes, Class<?>[] previousObjectTypes) {
                        // The enabled state is recomputed only on type changes, and
                        // currentObjectsChanged below does nothing.
                        updateEnabledState(navigator);

                    }

                    public void currentObjectsChanged(ClcObject[] currentObjects, ClcObject[] previousObjects) {
                    }
                });
            }
        });
    }

    private void updateEnabledState(PersistenceModelNavigator navigator) {
        // The action starts disabled, so a null selection stays disabled. An empty collection ends
        // enabled because the loop has nothing to reject. With two locations where the second is
        // inactive, the action is enabled, then disabled at the second, and the method returns.
        setEnabled(false);

        Collection<PersistenceModel> locations = navigator.getSelectedLocations();
        if (locations != null) {
            // Enabled only when every selected location is active
            setEnabled(true);
            for (PersistenceModel persistenceModel : locations) {
                if (!persistenceModel.isActive()) {
                    setEnabled(false);
                    return;
                }
            }
        }
    }
}
