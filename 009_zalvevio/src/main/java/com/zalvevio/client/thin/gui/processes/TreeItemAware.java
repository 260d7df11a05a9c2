package com.zalvevio.client.thin.gui.processes;

import com.google.gwt.user.client.ui.TreeItem;

/**
 * Gives access to the currently selected tree item.
 */
public interface TreeItemAware {
	public TreeItem getCurrSelectedTreeItem();
}
