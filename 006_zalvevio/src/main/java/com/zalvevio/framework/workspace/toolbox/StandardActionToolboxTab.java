/*
 * Toolbox tab showing the standard tool tree, saved under its own settings key and holding no
 * state of its own.
 */
package com.zalvevio.framework.workspace.toolbox;

import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.action.tree.ToolBoxActionTree;

public class StandardActionToolboxTab extends CommonActionToolboxTab {

	public static final String TOOLBOX_TAB = "Toolbox";

	private static final String UKEY_ACTIONTREESTATE = "treestate";
	
	public StandardActionToolboxTab(WorkbenchManager manager) {
		super(manager);
	}
	
	@Override
	public String getTabTitle() {
		return TOOLBOX_TAB;
	}

	@Override
	public String getTabSettingsKey() {
		return UKEY_ACTIONTREESTATE;
	}

	@Override
	public ToolBoxActionTree createToolboxActionTree(WorkbenchManager manager) {
		return new ToolBoxActionTree(manager);
	}
}
