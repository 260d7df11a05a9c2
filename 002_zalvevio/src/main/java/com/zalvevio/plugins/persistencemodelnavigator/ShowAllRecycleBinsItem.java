package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item whose selected state is refreshed from the recycle bin 
 * visibility of the current navigator whenever its icon is requested.
 *
 */
final class ShowAllRecycleBinsItem extends JCheckBoxMenuItem {
	
	private static final long serialVersionUID = 1L;
	final WorkbenchManager manager;

	ShowAllRecycleBinsItem(String text, WorkbenchManager manager) {
		super(text);
		this.manager = manager;
	}
	
	@Override
	public Icon getIcon() {
		// Swing calls getIcon when painting, so the check mark tracks the current navigator's
		// model. The cast fails with a ClassCastException if the current navigator is not a
		// PersistenceModelNavigator.
		setSelected(RecycleBinOptions.showRecycleBins(((((PersistenceModelNavigator)manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator())).getCurrentPersistenceModel())));
		return super.getIcon(); //just like in super, the icon is set by a caller, using setIcon
	}
}
