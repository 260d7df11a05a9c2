/*
 * A location menu action that makes the selected location's persistence model the default one. It
 * starts disabled. One NavigatorListener, kept in a field, recomputes the enabled state whenever
 * the selected types change. A workspace listener moves that listener to the new workspace's
 * navigator and refreshes the state on each switch. appliesTo also requires a single selected
 * location type. execute passes the model id of the one current object to PersistenceModelManager
 * and shows an error dialog if that raises a PersistenceException.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.ServerPersistenceModel;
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

import javax.swing.SwingUtilities;

public class SetDefaultLocation extends DefaultClcAction{


	private static final long serialVersionUID = 6515591789389877484L;
	
	public static final String setDefaultKey = "setdefaultlocation";
	public static final String PLUGIN_GROUP = "progene";
	
	@Override
	public boolean appliesTo(Class<?>[] objects) {
		// The action applies only when exactly one LocationObject type is selected and the action
		// is enabled; for a null or two-element array the result is false.
		if(objects != null && objects.length == 1 && LocationObject.class.isAssignableFrom(objects[0]) && isEnabled()) 
			return true;
		return false;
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
	public void init(final WorkbenchManager manager) {
		super.init(manager);
		putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
		StaticActionGroupDefinitions.FILE_LOCATION_ACTIONS_GROUP.addAction(this);	
		// The listener is held in a field so the same instance can be removed from the old
		// navigator on a workspace switch.
		navigatorListener = new NavigatorListener() {			
			@Override
			public void currentObjectTypesChanged(Class<?>[] oldSelectedObjectTypes,
					Class<?>[] newSelectedObjectTypes) {
				// The navigator is looked up in the workspace current at event time.
				updateEnabled((PersistenceModelNavigator) manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator"));
			}
			
			@Override
			public void currentObjectsChanged(ClcObject[] oldObjects, ClcObject[] newObjects) {}
		};
		// The action stays disabled until the first selection-type change or workspace switch
		// calls updateEnabled.
		setEnabled(false);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				((PersistenceModelNavigator) manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator")).addNavigatorListener(navigatorListener);
				getManager().getWorkspaceManager().addWorkspaceListener(new WorkspaceManagerListener() {
					
					@Override
					public void workspaceRemoved(Workspace workspace) {}
					
					@Override
					public void workspaceChanged(Workspace oldWorkspace, Workspace newWorkspace) {
						// With no previous workspace there is no listener to detach.
						if(oldWorkspace != null) 
							((PersistenceModelNavigator) oldWorkspace.getNavigator("persistencemodel_navigator")).removeNavigatorListener(navigatorListener);
						PersistenceModelNavigator navigator = ((PersistenceModelNavigator) newWorkspace.getNavigator("persistencemodel_navigator"));
						// Refreshing before attaching brings the state in line with the new
						// workspace's selection immediately.
						updateEnabled(navigator);
						navigator.addNavigatorListener(navigatorListener);
					}
					
					@Override
					public void workspaceAdded(Workspace workspace) {}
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
	public double getVersion() {return 1.0;}

	@Override
	public String getClassKey() {
		return setDefaultKey;
	}
	
	@Override
	protected void execute(ActionEvent e) {
		// The objects come from the workspace manager's current objects container rather than from
		// a navigator.
		ClcObject[] currentObjects = manager.getWorkspaceManager().getCurrentObjectsContainer().getCurrentObjects();
		// Exactly one object is required; anything else returns without changing the default.
		if (currentObjects == null || currentObjects.length != 1) 
			return;
		try {
			// The default is set by id, taken from the selected object's persistence model.
			PersistenceModelManager.getInstance().setDefaultPersistenceModel(currentObjects[0].getPersistenceModel().getId());
		} catch (PersistenceException e2) {
			ClcMessages.showError(manager.getCurrentMainFrame(), "Error", e2.getMessage());
		}
	}
	
	/**
	 * The action is disabled for a null navigator or a null collection. It is enabled for an empty
	 * collection, and for one where every model is active and none is a ServerPersistenceModel.
	 * For [active local, active server], it is enabled, then disabled at the second model, and the
	 * loop returns.
	 */
	private void updateEnabled(PersistenceModelNavigator pmn) {
		setEnabled(false);
		if (pmn == null) return;
		Collection<PersistenceModel> models = pmn.getSelectedPersistenceModels();
		if (models != null) {
			setEnabled(true);
			for (PersistenceModel pm : models) {
				if (pm.isActive() == false || pm instanceof ServerPersistenceModel) {
					setEnabled(false);
					return;
				}
			}
		}

	}
	
	private NavigatorListener navigatorListener;
}
