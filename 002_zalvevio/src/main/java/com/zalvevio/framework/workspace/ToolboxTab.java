/*
 * Toolbox tab that shows the general action tree.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.clc.framework.action.tree.AbstractActionToolboxTab;
import com.zalvevio.api.clc.framework.action.tree.ActionTree;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.action.tree.ToolBoxActionTree;

public class ToolboxTab extends AbstractActionToolboxTab
{
	public ToolboxTab( WorkbenchManager manager )
	{
		super( manager );
	}

	public String getTabTitle()
	{
		return "Toolbox";
	}

	public String getTabSettingsKey()
	{
		return "treestate";
	}

	public ActionTree createToolboxActionTree( WorkbenchManager manager )
	{
		return newToolBoxActionTree( manager );
	}

	/**
	 * createToolboxActionTree goes through this method, so overriding it changes the tree that
	 * both methods return.
	 */
	public ToolBoxActionTree newToolBoxActionTree( WorkbenchManager manager )
	{
		return new ToolBoxActionTree( manager );
	}
}
