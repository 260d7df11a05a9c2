package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.model.CLCServerFacade;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * The controller of the menu item used to toggle the recycle bin visibility.
 * <p>
 * The visibility may be toggled in two places: in the locations menu of the main frame, or in the
 * locations submenu of the contextual menu of a {@link PersistenceModelNavigator}. To change visibility
 * settings, the user must have rights to administer the {@link PersistenceModel} in focus, or the
 * action will be refused.
 * 
 * @see PersistenceModelNavigator
 * @see RecycleBinOptions
 */
public class RecycleBinMenu {

	/**
	 * Lazily created and shared by every rebuild of the main frame locations menu. It stays null
	 * until getShowAllRecycleBinsItem first runs, and RecycleBinNavigatorListener reads it without
	 * a null check.
	 */
	static JCheckBoxMenuItem showAllItem = null;
	static CLCServerFacade serverFacade;

	/**
	 * Key for the recycle bin visibility settings.
	 * Visibilities are kept per {@link PersistenceModel}, using {@link PersistenceModel#getId()} as key.
	 * @see RecycleBinOptions
	 */
	public static final String allRecycleBinsKey = "all_recycle_bins";

	/**
	 * Throws instead of returning null, so callers can use the menu directly.
	 */
	static JMenu getLocationsMenu(WorkbenchManager manager) {
		JMenu fileLocationsMenu = findLocationsMenu(manager.getMainFrame().getMenu());
		if (fileLocationsMenu == null)
			throw new RuntimeException("Could not find locations menu");
		return fileLocationsMenu;
	}

	/**
	 * Depth-first search of the menu tree for the menu whose name equals the locations group class
	 * key. Returns the first match, or null when there is none.
	 */
	static JMenu findLocationsMenu(MenuElement elem) {		
		String fileLocationsMenuId = StaticActionGroupDefinitions.FILE_LOCATION_ACTIONS_GROUP.getClassKey();
		if ( elem instanceof JMenu ){
			JMenu menu = (JMenu)elem;
			if ( menu.getName().equals(fileLocationsMenuId) )
				return menu;
		}
		MenuElement[] subElements = elem.getSubElements();
		for (MenuElement childElem : subElements) {
			JMenu result = findLocationsMenu(childElem);
			if ( result != null )
				return result;
		}
		return null;
	}

	/**
	 * @see MenuRebuildTask
	 * @param manager the manager for this menu, used to get instances of navigators. 
	 */
	public static void rebuildMenu(WorkbenchManager manager) {
		// Deferred to the event dispatch thread, where Swing menus must be changed.
		SwingUtilities.invokeLater(new MenuRebuildTask(manager));
	}

	/**
	 * Returns the item used to toggle visibility of recycle bins.
	 * @return the item used to toggle visibility of recycle bins
	 */
	static JCheckBoxMenuItem getShowAllRecycleBinsItem(WorkbenchManager manager) {
		// Built only once, so the listeners below are registered only once per run.
		if (showAllItem != null)
			return showAllItem;

		/* Create item used to toggle visibility */
		showAllItem = new ShowAllRecycleBinsItem("Show All Recycle Bins", manager);
		// Starts disabled until a navigator selection shows that the user may toggle.
		showAllItem.setEnabled(false);
		showAllItem.setIcon(EmptyIcon.getInstance());

		showAllItem.addActionListener(new ShowRecycleBinsListener(manager));

		/* 
		 * - - -  - - -  - *		
		 * Add listeners to 
		 * make sure that the 
		 * visibility of the 
		 * recycle bins is checked
		 * correctly in response 
		 * to each relevant event
		 * - - -  - - -  - *
		 */
		serverFacade = ServerFacadeImpl.getFacade();
		serverFacade.getLoginManager().addListener(new RecycleBinLoginListener());
		
		// This listener keeps the item's enabled state in step with the selection in this
		// navigator.
		PersistenceModelNavigator navigator = (PersistenceModelNavigator)manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
		navigator.addNavigatorListener(new RecycleBinNavigatorListener(navigator, manager));

		return showAllItem;
	}

	/**
	 * Puts up to date items into the locations submenu of a popup menu. 
	 * @param popup the menu to populate - should be the contextual menu for a {@link PersistenceModelNavigator}.
	 * @param navigator the navigator related to the popup
	 */
	public static void populatePopupMenu(JPopupMenu popup, PersistenceModelNavigator navigator) {
		SwingUtilities.invokeLater(new PopupMenuRebuildTask(popup, navigator));
	}

	/**
	 * Checks that the current user may change the visibility of recycle bins.
	 * @param selectedItems currently selected items in a navigator
	 * @param manager the manager used for the navigator
	 * @return <code>true</code> if the current user can change visibility
	 */
	static boolean canToggleRecycleBins(PersistenceStructure[] selectedItems, WorkbenchManager manager) {
		// Only a single selected item that is itself a model qualifies. A folder, or two models at
		// once, refuses.
		if (selectedItems == null || selectedItems.length != 1)
			return false;
		if (!(selectedItems[0] instanceof PersistenceModel))
			return false;
		Authenticator auth = selectedItems[0].getPersistenceModel().getAuthenticator();
		if (auth != null) {
			// A cached entry decides without asking the authenticator: true allows and false
			// refuses.
			Boolean current = (Boolean)RecycleBinOptions.getPmId2checkAdminPermission().get(selectedItems[0].getPersistenceModel().getId());
			if ( current != null ) {
				if ( current )
					return true;
				if ( !current )
					return false;
			}

			// Asks the authenticator and caches a success, so later checks skip it. A
			// PersistenceException means the user is not an administrator.
			try {
				auth.checkAdminPermission();
				RecycleBinOptions.putIntoPmId2checkAdminPermission(selectedItems[0].getPersistenceModel().getId(), true);
				return true;
			} catch (PersistenceException e) {
				// not an administrator of this model
			}
		}
		// A model without an authenticator can never be toggled.
		return false;
	}

	/**
	 * Toggles the visibility of recycle bins for the current navigator. 
	 * @param nav the navigator whose current persistence model is affected
	 */
	static void toggleRecycleBins(Navigator nav) {
		// Other kinds of navigator are ignored.
		if ( !(nav instanceof PersistenceModelNavigator) )
			return;
		PersistenceModelNavigator navigator = (PersistenceModelNavigator)nav;
		PersistenceModel currentModel = navigator.getCurrentPersistenceModel();
		Authenticator auth = currentModel.getAuthenticator();
		if (auth != null) {

			/* Admin rights were already confirmed for this model, so skip the check */
			Boolean current = (Boolean)RecycleBinOptions.getPmId2checkAdminPermission().get(currentModel.getId());
			// Flips the model's current visibility.
			if ( current != null && current ) {
				RecycleBinOptions.setShowRecycleBins(currentModel.getId(), !RecycleBinOptions.showRecycleBins(currentModel), navigator);
				return;
			}

			try {
				auth.checkAdminPermission();
				RecycleBinOptions.setShowRecycleBins(currentModel.getId(), !RecycleBinOptions.showRecycleBins(currentModel), navigator);
			} catch (PersistenceException e) {
				// Visibility stays unchanged. A model without an authenticator is left as it is,
				// with no message.
				ClcMessages.showInformation(navigator.getManager().getCurrentMainFrame(), "You need administrator rights to do this action.", "Need administrator rights");
			}
		}
	}
}
