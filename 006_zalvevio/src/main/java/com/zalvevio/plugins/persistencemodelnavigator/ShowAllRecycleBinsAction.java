/*
 * Adds a "Show All Recycle Bins" check box in two places: the main menu's location submenu and a
 * persistence tree popup menu. Clicking it flips the per-model show-recycle-bins flag held by
 * RecycleBinOptions for the current persistence model. The item is enabled only when exactly one
 * persistence model is selected and its authenticator grants admin permission. Admin results are
 * cached per model id in RecycleBinOptions, and that cache is cleared after each successful login.
 * Each check box re-reads its checked state from the current model whenever Swing asks it for its
 * icon.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.api.server.facade.model.SecurityWarnings;
import com.zalvevio.api.server.facade.model.login.LoginListener;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class ShowAllRecycleBinsAction {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, ShowAllRecycleBinsAction.class);
	/**
	 * Shared main-menu check box, created lazily by getMenuItem; once non-null it is returned as
	 * is, so its listeners are registered only once.
	 */
	private static JCheckBoxMenuItem item = null;
	/**
	 * Assigned on the first getMenuItem call and used there to reach the login manager.
	 */
	static CLCServerFacade facade;

	public static final String CLASSKEY = "all_recycle_bins";
	
	/**
	 * Throws rather than returning null, so callers can use the result directly; a menu bar with
	 * no submenu named after the location group fails here.
	 */
	private static JMenu getLocationMenu(WorkbenchManager manager) {
		JMenu menu = getLocationMenu(manager.getMainFrame().getMenu());
		if (menu == null) {
			throw new RuntimeException("Could not find locations menu");
		}
		return menu;
	}

	/**
	 * Depth-first search that returns the first JMenu whose name equals the location group's class
	 * key, or null if none matches.
	 */
	private static JMenu getLocationMenu(MenuElement menu) {
		String locationClasskey = StaticActionGroupDefinitions.FILE_LOCATION_ACTIONS_GROUP.getClassKey();		
		if (menu instanceof JMenu) {
			JMenu jm = (JMenu)menu;
			if (jm.getName().equals(locationClasskey)) {
				return jm;
			}
		}
		// A JMenu's sub-element is its popup menu, so the recursion descends through nested menus
		// and popups alike.
		for (MenuElement m : menu.getSubElements()) {
			JMenu resultMenu = getLocationMenu(m);
			if (resultMenu!= null) {
				return resultMenu;
			}
		}
		return null;
	}

	/**
	 * Rebuilds the location menu from the location actions and appends the
	 * "Show All Recycle Bins" check box.
	 */
	public static void initShowHideAllRecycleBins(final WorkbenchManager manager) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JMenu locationMenu = getLocationMenu(manager);
				// Clearing and re-adding the group items before appending the check box keeps it
				// last and present once, even when this runs more than once.
				locationMenu.removeAll();
				for (JMenuItem menuItem : StaticActionGroupDefinitions.FILE_LOCATION_ACTIONS_GROUP.getMenuItems()) {
					locationMenu.add(menuItem);
				}		
				final JCheckBoxMenuItem showItem = getMenuItem(manager);
				locationMenu.add(showItem);				
			}
		});		
	}

	private static JCheckBoxMenuItem getMenuItem(final WorkbenchManager manager) {
		if (item != null) {
			return item;
		}
		// Overriding getIcon makes every icon request re-sync the checked state with the current
		// model, so the check mark follows model changes without a separate listener.
		item = new JCheckBoxMenuItem("Show All Recycle Bins") {
			private static final long serialVersionUID = 1L;
			@Override
			public Icon getIcon() {
				Navigator navigator = manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
				PersistenceModel currentPm = ((PersistenceModelNavigator)navigator).getCurrentPersistenceModel();
				setSelected(RecycleBinOptions.showRecycleBins(currentPm));
				return super.getIcon();
			}
		};
		
		// Stays disabled until the navigator reports a type change that passes isItemEnabled.
		item.setEnabled(false);
		item.setIcon(EmptyIcon.getInstance());
		item.addActionListener(e -> {
			// Uses whichever navigator is current; setShowAllBins ignores anything that is not a
			// PersistenceModelNavigator.
			Navigator navigator = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator();
			setShowAllBins(navigator);
		});

		facade = ServerFacadeImpl.getFacade();
		facade.getLoginManager().addListener(new LoginListener() {
			public void loginSucceeded(CLCClientSession clientSession, SecurityWarnings warnings) {
				// Dropping the cached admin results forces a fresh permission check for the new
				// session.
				RecycleBinOptions.clearCaches();
			}

			@Override
			public void loginFailedServiceException(ServiceException serviceException) {
			}

			@Override
			public void loginFailedNotAuthorized(ServiceException serviceException) {
				// Not logged in
			}
		});
		
		// Runs once only, because later getMenuItem calls return early with the existing item.
		final PersistenceModelNavigator nav = (PersistenceModelNavigator)manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
		nav.addNavigatorListener(new NavigatorListener() {
			@Override
			public void currentObjectsChanged(ClcObject[] oldValue, ClcObject[] newValue) {
			}
			@Override
			public void currentObjectTypesChanged(Class<?>[] oldTypes, Class<?>[] newTypes) {
				PersistenceStructure[] structures = nav.getCurrentStructures();
				item.setEnabled(isItemEnabled(structures));
			}
		});
		
		return item;
	}
	
	public static void addActionToPersistenceTreeMenu(final JPopupMenu popup, final PersistenceModelNavigator navigator) {
		// Unlike the main-menu item, a new check box is built on every call and bound to the given
		// navigator; its enabled state is set right away instead of through a listener.
		SwingUtilities.invokeLater(() -> {
			
			JMenu locationMenu = getLocationMenu(popup);
			locationMenu.removeAll();
			for (JMenuItem menuItem : StaticActionGroupDefinitions.FILE_LOCATION_ACTIONS_GROUP.getMenuItems()) {
				locationMenu.add(menuItem);
			}
		
			final JCheckBoxMenuItem item = new JCheckBoxMenuItem("Show All Recycle Bins") {
				private static final long serialVersionUID = 1L;
				@Override
				public Icon getIcon() {
					PersistenceModel currentPm = navigator.getCurrentPersistenceModel();
					setSelected(RecycleBinOptions.showRecycleBins(currentPm));
					return super.getIcon();
				}
			};
			
			item.setEnabled(false);
			item.setIcon(EmptyIcon.getInstance());
			item.addActionListener(e -> {
				setShowAllBins(navigator);
			});
			
			PersistenceStructure[] structures = navigator.getCurrentStructures();
			item.setEnabled(isItemEnabled(structures));
			locationMenu.add(item);			
		});
	}
	
	/**
	 * Returns true only for exactly one selected structure that is a PersistenceModel with an
	 * authenticator. For example, two selected models return false. A cached true or false is
	 * returned as is. Otherwise the authenticator is asked, and only a grant is cached, so a
	 * denial is asked again on the next call.
	 */
	private static boolean isItemEnabled(PersistenceStructure[] structures) {
		if (structures == null || 
			structures.length != 1 || 
			!(structures[0] instanceof PersistenceModel)) {
			return false;
		}
		
		Authenticator authenticator = structures[0].getPersistenceModel().getAuthenticator();
		if (authenticator == null) {
			return false;
		}
	
		// Use the cached admin permission result if there is one
		Boolean checkAdminPermission = (Boolean) RecycleBinOptions.getPmId2checkAdminPermission().get(structures[0].getPersistenceModel().getId());
		if (checkAdminPermission != null && checkAdminPermission.booleanValue()) {
			return true;
		}
		else if (checkAdminPermission != null && !checkAdminPermission.booleanValue()) {
			return false;
		}
		else {
			try {
				authenticator.checkAdminPermission();
				RecycleBinOptions.putIntoPmId2checkAdminPermission(structures[0].getPersistenceModel().getId(), true);
				return true;
			}
			catch (OperationNotAllowedException ex) {
				return false;
			} catch (PersistenceException pe) {
				// Any other persistence failure is logged and treated as not enabled.
				ShowAllRecycleBinsAction.LOGGER.error("isItemEnabled(): ", pe);
				return false;
			}			
		}
	}
	
	/**
	 * With a cached grant, the flag is toggled without asking the authenticator. Otherwise
	 * checkAdminPermission runs first, and any PersistenceException it throws shows an information
	 * dialog instead of toggling. Models without an authenticator are left unchanged.
	 */
	private static void setShowAllBins(Navigator navigator) {
		if (navigator instanceof PersistenceModelNavigator) {
			PersistenceModelNavigator pmNavigator = (PersistenceModelNavigator)navigator;
			
			PersistenceModel currentPm = pmNavigator.getCurrentPersistenceModel();
			 
			Authenticator auth = currentPm.getAuthenticator();
			if (auth != null) {
				Boolean checkAdminPermission = (Boolean) RecycleBinOptions.getPmId2checkAdminPermission().get(currentPm.getId());
				if (checkAdminPermission != null && checkAdminPermission.booleanValue()) {
					// Inverts the current setting: if bins are shown they become hidden, and the
					// reverse.
					RecycleBinOptions.setShowRecycleBins(currentPm.getId(), !RecycleBinOptions.showRecycleBins(currentPm), pmNavigator);
				}
				else {								
					try {
						auth.checkAdminPermission();
						RecycleBinOptions.setShowRecycleBins(currentPm.getId(), !RecycleBinOptions.showRecycleBins(currentPm), pmNavigator);
					}
					catch (PersistenceException pe) {
						ClcMessages.showInformation(navigator.getManager().getCurrentMainFrame(), "You need administrator rights to do this action.", "Need administrator rights");
					}
				}				
			}
		}
	}
}
