package com.zalvevio.api.clc.framework.workspace.toolbox;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;

/**
 * the ToolboxView shows and hides toolbox tabs.
 */
public interface ToolboxView extends UserSettingsStateable, Cleanupable, RepaintableView {


	/**
	 * Show a tab defined by an tab description. If the tab is already shown, the implementation should
	 * focus the tab.
	 * @param tab 
	 *            the tab to show.
	 */
	public void showToolboxTab(ToolboxTabManager.ClcToolboxTabDescription tab);
	
	/**
	 * Attempt to hide a tab defined by an tab description. If the tab is not already shown, silently
	 * ignore the request.
	 * @param tab 
	 *            the tab to hide.
	 */
	public void hideToolboxTab(ToolboxTabManager.ClcToolboxTabDescription tab);
	
	/**
	 * @return true if the given tab is currently shown in the ToolboxView
	 */
	public boolean isToolboxTabShown(ToolboxTabManager.ClcToolboxTabDescription tab);

}
