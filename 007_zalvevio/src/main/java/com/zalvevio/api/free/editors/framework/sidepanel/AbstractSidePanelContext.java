/*
 * Subclasses can override just the methods they need, since every call that is not overridden
 * returns null or does nothing.
 */
package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.help.HelpBroker;
import javax.swing.JFrame;

/**
 * Empty implementation of SidePanelContext. Getters return null and the other
 * methods do nothing.
 */
public class AbstractSidePanelContext implements SidePanelContext {

	@Override
	public WorkbenchManager getManager() {
		return null;
	}

	@Override
	public JFrame getFrame() {
		return null;
	}

	@Override
	public SidePanelWindow getSidePanelWindow() {
		return null;
	}

	@Override
	public HelpBroker getHelpBroker() {
		return null;
	}

	@Override
	public State getAllSettings() {
		// Returns null, not an empty State, so callers of an unchanged subclass must handle null.
		return null;
	}

	@Override
	public void updateSettings(String settingsName, State settings) {
	}

	@Override
	public void removeSettings(String settingsName) {

	}

	@Override
	public void setDefaultSettingsName(String settingsName) {

	}

	@Override
	public String getDefaultSettingsName() {
		// Null here means no default settings name is set.
		return null;
	}

	@Override
	public void clearDefaultSettingsName() {

	}
}
