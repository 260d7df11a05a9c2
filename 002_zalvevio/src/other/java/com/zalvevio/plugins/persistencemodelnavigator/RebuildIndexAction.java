/*
 * A location menu action that rebuilds the search index of the selected persistence model. The
 * action starts disabled. One NavigatorListener, held in a field, recomputes the enabled state
 * whenever the selected object types change. A workspace listener moves that same listener from
 * the old workspace's navigator to the new one and refreshes the state on each switch. execute
 * checks admin permission and hands server models to a remote rebuild. For other models it asks
 * for confirmation if indexing is already running, then registers a RebuildIndexProcess with the
 * process manager and starts it.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.RebuildIndexProcess;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.IndexStatus;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.ServerPersistenceModel;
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

public class RebuildIndexAction extends ClcAction {

	private static final long serialVersionUID = 5681789120619817431L;
	public static final String rebuildIndexKey = "rebuild.index";
	public static final String PLUGIN_GROUP = "progene";

	public String getName() {
		return "Rebuild Index";
	}
	
	public double getVersion() {
		return 1.0;
	}
	
	@Override
	public void init(final WorkbenchManager manager) {
		super.init(manager);
		putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_R));	
		StaticActionGroupDefinitions.FILE_LOCATION_ACTIONS_GROUP.addAction(this);	
		setEnabled(false);
		// The listener is stored in a field so the same instance can later be removed from the old
		// workspace's navigator.
		navigatorListener = new NavigatorListener() {			
			@Override
			public void currentObjectTypesChanged(Class<?>[] oldSelectedObjectTypes,
					Class<?>[] newSelectedObjectTypes) {
				// The navigator is looked up in the workspace current at event time, not captured
				// once.
				updateEnabled((PersistenceModelNavigator) manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator"));
			}
			
			@Override
			public void currentObjectsChanged(ClcObject[] oldObjects, ClcObject[] newObjects) {}
		};
		
		// Both registrations happen later on the Swing event thread; until then the action stays
		// disabled from the line above.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				((PersistenceModelNavigator) manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator")).addNavigatorListener(navigatorListener);
				getManager().getWorkspaceManager().addWorkspaceListener(new WorkspaceManagerListener() {
					
					@Override
					public void workspaceRemoved(Workspace workspace) {}
					
					@Override
					public void workspaceChanged(Workspace oldWorkspace, Workspace newWorkspace) {
						// With no previous workspace there is nothing to detach.
						if(oldWorkspace != null) 
							((PersistenceModelNavigator) oldWorkspace.getNavigator("persistencemodel_navigator")).removeNavigatorListener(navigatorListener);
						PersistenceModelNavigator navigator = ((PersistenceModelNavigator) newWorkspace.getNavigator("persistencemodel_navigator"));
						// Refreshing before attaching makes the enabled state match the new
						// workspace's selection at once, without waiting for a selection change.
						updateEnabled(navigator);
						navigator.addNavigatorListener(navigatorListener);
					}
					
					@Override
					public void workspaceAdded(Workspace workspace) {}
				});
			}
		});
		
	}

	
	private void updateEnabled(PersistenceModelNavigator pmn) {
		setEnabled(false);
		Collection<PersistenceModel> models = pmn.getSelectedPersistenceModels();
		// Null or empty selections leave the action disabled. For two active models it ends
		// enabled; if either is inactive, it ends disabled.
		if (models != null && models.size() > 0) {
			setEnabled(true);
			for (PersistenceModel pm : models) {
				if (pm.isActive() == false) {
					setEnabled(false);
					return;
				}
			}
		}

	}

	@Override
	public String getClassKey() {
		return rebuildIndexKey;
	}
	
	@Override
	public int getPreferredMenuLocation() {
		return 20;
	}

	@Override
	public boolean appliesTo(Class<?>[] classes) {
		// The action applies only when exactly one type is selected, that type is a
		// LocationObject, and the action is enabled; two selected types give false.
		if(classes != null && classes.length == 1 && LocationObject.class.isAssignableFrom(classes[0]) && isEnabled()) 
			return true;
		return false;
	}

	@Override
	public boolean isInToolBar() {
		return false;
	}
	
	@Override
	public boolean isInMenu() {
		return true;
	}

	private NavigatorListener navigatorListener;
	
	@Override
	protected void execute(ActionEvent e) {
		// The selection comes from the workspace's current navigator, whichever navigator that is.
		ClcObject[] currentObjects = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator().getCurrentObjects();
		//only a single selected object is handled
		if (currentObjects == null || currentObjects.length != 1) 
			return;
		
		PersistenceModel pm = currentObjects[0].getPersistenceModel();
		
		// Without an authenticator, no permission check is made.
		Authenticator auth = pm.getAuthenticator();
		if (auth != null) {
			try {
				// Denial is signalled by a PersistenceException, which shows a message and ends
				// the action without rebuilding.
				auth.checkAdminPermission();
			} catch (PersistenceException e1) {
				ClcMessages.showInformation(manager.getCurrentMainFrame(), "Administrator access is required to rebuild index.", "Operation not allowed");
				return;
			}
		}
		
		// Server models rebuild remotely and return here, so the index status check and local
		// process below apply only to other models.
		if (pm instanceof ServerPersistenceModel) { 
			((ServerPersistenceModel) pm).rebuildIndexRemote();
			return;
		}
		
		IndexStatus status = pm.getIndexStatus();
		
		// option starts at 3 so that a non-running index goes straight to the rebuild. When
		// indexing is RUNNING, the dialog's result must equal 3 for the rebuild to proceed.
		int option = 3;
		if (status == IndexStatus.RUNNING)
			option = ClcMessages.showConfirm((Component) e.getSource(), "Indexing is already in progress for the location \"" + pm.getName() + "\". Do you want to rebuild the index anyway?", "Index is already being built", 0);
		
		if (option == 3) {
			// Each rebuild gets its own ProgressMeasurer. The process is registered with the
			// process manager before it is started.
			ProgressMeasurer pm2 = new ProgressMeasurer();
			RebuildIndexProcess process = new RebuildIndexProcess(manager, pm, pm2);
			manager.getProcessManager().addProcess(process);
			process.start();
		}
		

	}

	
}
