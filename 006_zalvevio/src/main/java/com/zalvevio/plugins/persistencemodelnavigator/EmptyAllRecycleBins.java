/*
 * A menu action that empties every user recycle bin in the selected persistence model. It starts
 * disabled and, from a task queued on the Swing event thread, listens to the persistence model
 * navigator so that each change of selected types recomputes whether it is enabled. Execution
 * shows a busy window, checks administrator permission again against the current navigator's
 * model, and either empties all bins or shows an information message if the check throws.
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

import javax.swing.SwingUtilities;

public class EmptyAllRecycleBins extends ClcAction {

	private static final long serialVersionUID = -6752345147177411882L;

	public static final String PLUGIN_GROUP = "free";

	public double getVersion() {
		return 1.0D;
	}

	@Override
	public String getClassKey() {
		return "empty_all_recycle_bins";
	}

	@Override
	public boolean appliesTo(Class<?>[] typeList) {
		// The type list is ignored, so whether the action applies depends only on the enabled
		// state that updateEnabled sets.
		return isEnabled();
	}

	@Override
	public String getName() {
		return "Empty All Recycle Bins";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 211;
	}

	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/fulltrash");
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		putValue("MnemonicKey", 83);
		StaticActionGroupDefinitions.FILE_LOCATION_ACTIONS_GROUP.addAction(this);
		// The action stays disabled until updateEnabled finds a selection that qualifies.
		setEnabled(false);
		
		// The navigator lookup and listener registration run later on the Swing event thread, not
		// during init.
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				// The cast assumes that the navigator registered under
				// "persistencemodel_navigator" is a PersistenceModelNavigator.
				PersistenceModelNavigator nav = (PersistenceModelNavigator)manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
				nav.addNavigatorListener(new NavigatorListener() {
					
					public void currentObjectsChanged(ClcObject[] oldValue, ClcObject[] newValue) {
					}
					
					public void currentObjectTypesChanged(Class<?>[] oldTypes,Class<?>[] newTypes) {
						updateEnabled(nav);
					}
				});
			}
		});
	}

	/**
	 * The action is enabled only when exactly one structure is selected, it is itself a
	 * PersistenceModel, it has an authenticator and it implements HasUserRecycleBins. The cached
	 * admin flag must also be true, or a fresh checkAdminPermission call must not throw. For
	 * example, with no cached value a successful check stores true and enables the action. A
	 * failing check stores nothing, so the check repeats on the next type change. A cached false
	 * leaves the action disabled without running any check.
	 */
	private void updateEnabled(PersistenceModelNavigator nav) {
		setEnabled(false);
		PersistenceStructure[] structures = nav.getCurrentStructures(); 
		if(structures != null && structures.length == 1 && structures[0] instanceof PersistenceModel) {
			PersistenceModel persistenceModel = structures[0].getPersistenceModel();
			Authenticator authenticator = persistenceModel.getAuthenticator();
			if(authenticator != null) {
				// Admin results are cached per persistence model id in RecycleBinOptions, so a
				// confirmed administrator is not checked again.
				Boolean checkAdminPermission = (Boolean) RecycleBinOptions.getPmId2checkAdminPermission().get(persistenceModel.getId());
				if(persistenceModel instanceof HasUserRecycleBins){
					if(checkAdminPermission != null && checkAdminPermission) {
						setEnabled(true);
					} else if(checkAdminPermission == null || checkAdminPermission) {
						//Have to check if the user is a server administrator
						try {
							authenticator.checkAdminPermission(); // check permission
							RecycleBinOptions.putIntoPmId2checkAdminPermission(persistenceModel.getId(), true);
							setEnabled(true);
						} catch (PersistenceException e) {
							//not admin
						}
					}
				}
			}
		}
	}
	
	protected void execute(ActionEvent e) throws Exception {

		int answer = 3;

		if (answer == 3) {
			// The emptying work is handed to BusyWindow.showBusyMessage as a Runnable, together
			// with the message and the main frame.
			BusyWindow.showBusyMessage("<HTML>Emptying all recycle bins.<HTML>", manager.getCurrentMainFrame(), 
					new Runnable() {

				@Override
				public void run() {
					Navigator currentNav = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator();

					// If the current navigator is not a persistence model navigator, or the model
					// has no authenticator, nothing is done and no message is shown.
					if (currentNav instanceof PersistenceModelNavigator) {
						PersistenceModel currentPm = ((PersistenceModelNavigator) currentNav).getCurrentPersistenceModel();
						Authenticator authenticator = currentPm.getAuthenticator();

						if (authenticator != null) {
							try {

								authenticator.checkAdminPermission(); //if the method does not throw an exception, it means that the user is an administrator

								((HasUserRecycleBins) currentPm).emptyAllRecycleBins();

							} catch (PersistenceException pe) {
								//not administrator

								ClcMessages.showInformation(manager.getCurrentMainFrame(), "All recycle bins in " + currentPm.getName() + " could not be emptied, since you need administrator rights.", "Need administrator rights");

							}
						}
					}
				}
			});
		}

	}

}
