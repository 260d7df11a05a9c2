package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Rebuilds the locations submenu of a navigator's popup menu, adding an item 
 * that toggles recycle bin visibility.
 * <p>
 * Scheduled on the EDT by {@link RecycleBinMenu#populatePopupMenu(JPopupMenu, PersistenceModelNavigator)}. 
 */
final class PopupMenuRebuildTask implements Runnable {
	
	final JPopupMenu popup;
	final PersistenceModelNavigator navigator;
	
	PopupMenuRebuildTask(JPopupMenu popup, PersistenceModelNavigator navigator) {
		this.popup = popup;
		this.navigator = navigator;
	}
	
	@Override
	public void run() {
		// The popup must contain the locations submenu. Otherwise findLocationsMenu returns null
		// and the next line throws.
		JMenu fileLocationsMenu = RecycleBinMenu.findLocationsMenu(popup);
		// Cleared so that repeated popups do not stack duplicate entries.
		fileLocationsMenu.removeAll();
		
		/* Add the file location menu items */
		Collection<JMenuItem> newMenuItems = (Collection<JMenuItem>) (Collection) StaticActionGroupDefinitions.FILE_LOCATION_ACTIONS_GROUP.getMenuItems();
		for (JMenuItem mi : newMenuItems)
			fileLocationsMenu.add(mi);
		
		/* Add recycle bin item with up to date visibility and a listener */
		JCheckBoxMenuItem item = new JCheckBoxMenuItem("Show All Recycle Bins") {
			private static final long serialVersionUID = 1L;
			@Override
			public Icon getIcon() {
				setSelected(RecycleBinOptions.showRecycleBins(navigator.getCurrentPersistenceModel()));
				return super.getIcon();
			}
		};
		item.setEnabled(false);
		
		item.setIcon(EmptyIcon.getInstance());
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				RecycleBinMenu.toggleRecycleBins(navigator);
			}
		});
		// Enabled only when a single model is selected and the user may administer it.
		item.setEnabled(RecycleBinMenu.canToggleRecycleBins(navigator.getCurrentStructures(), navigator.getManager()));
		fileLocationsMenu.add(item);
	}
}
