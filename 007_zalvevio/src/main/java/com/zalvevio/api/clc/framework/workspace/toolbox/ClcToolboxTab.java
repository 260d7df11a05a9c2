package com.zalvevio.api.clc.framework.workspace.toolbox;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;

import javax.swing.JComponent;

/**
 * the ClcToolboxTab defines a tab in the toolbox pane. A client can write and register 
 * implementations.
 */
public interface ClcToolboxTab extends UserSettingsStateable, Cleanupable {

	/**
	 * Return the JComponent that this tab defines
	 */
	public JComponent getTabComponent();
	
	/**
	 * Return the title of this tab
	 */
	public String getTabTitle();
	
	/**
	 * Return the key used to identify this view in saved user settings
	 * 
	 */
	public String getTabSettingsKey();
	
	/**
	 * Performs the initialization that is deferred from construction, given the view
	 * that holds this tab.
	 */
	public void delayedInit(RepaintableView v);
}
