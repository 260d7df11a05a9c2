package com.zalvevio.framework.workspace;

import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxTabManager;
import com.zalvevio.api.free.framework.workspace.WorkspaceManager;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;

class ToolboxTabMenuItem extends JCheckBoxMenuItem {
	private static final long serialVersionUID = -4899907884959710930L;
	
	final WorkspaceManager workspaceManager;
	final ToolboxTabManager.ClcToolboxTabDescription tabDesc;
	final ToolboxTabMenuManager menuManager;

	ToolboxTabMenuItem(final ToolboxTabMenuManager menuManager,
			String text,
			final WorkspaceManager workspaceManager,
			final ToolboxTabManager.ClcToolboxTabDescription tabDesc) {
		super(text);

		this.menuManager = menuManager;
		this.workspaceManager = workspaceManager;
		this.tabDesc = tabDesc;
	}

	/*
	 * An override to the getIcon method. Does not actually change the menu icon,
	 * but is useful in sync'ing the this menu checkbox with the state of its tab.
	 */
	public Icon getIcon() {
		// Swing asks for the icon whenever it paints, so the tick follows the current workspace's
		// tab state without a listener.
		setSelected(workspaceManager.getCurrentWorkspace().getWorkspaceView().getCalculationPanel().isToolboxTabShown(tabDesc));
		return super.getIcon();
	}
	
}
