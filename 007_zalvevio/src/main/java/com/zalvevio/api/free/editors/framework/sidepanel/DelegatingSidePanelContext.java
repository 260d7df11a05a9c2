package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.help.HelpBroker;
import javax.swing.JFrame;

/**
 * Implementation of SidePanelContext that delegates all methods to another
 * SidePanelContext.
 */
public class DelegatingSidePanelContext implements SidePanelContext {

	/**
	 * Fixed at construction. Subclasses can override single methods and call super to keep
	 * forwarding the rest.
	 */
	private final SidePanelContext delegate;

	/**
	 * Creates a new instance based on the given delegate. All calls to this
	 * object will be propagated directly to the given delegate
	 * 
	 * @param delegate
	 *            context that should be delegated to. Must be non-null.
	 */
	public DelegatingSidePanelContext(final SidePanelContext delegate) {

		// Not checked for null here. A null delegate shows up as a NullPointerException on the
		// first forwarded call.
		this.delegate = delegate;
	}

	@Override
	public WorkbenchManager getManager() {
		return delegate.getManager();
	}

	@Override
	public JFrame getFrame() {
		return delegate.getFrame();
	}

	@Override
	public SidePanelWindow getSidePanelWindow() {
		return delegate.getSidePanelWindow();
	}

	@Override
	public HelpBroker getHelpBroker() {
		return delegate.getHelpBroker();
	}

	@Override
	public State getAllSettings() {
		return delegate.getAllSettings();
	}

	@Override
	public void updateSettings(String settingsName, State settings) {
		delegate.updateSettings(settingsName, settings);
	}

	@Override
	public void removeSettings(String settingsName) {
		delegate.removeSettings(settingsName);
	}

	@Override
	public void setDefaultSettingsName(String settingsName) {
		delegate.setDefaultSettingsName(settingsName);
	}

	@Override
	public String getDefaultSettingsName() {
		return delegate.getDefaultSettingsName();
	}

	@Override
	public void clearDefaultSettingsName() {
		delegate.clearDefaultSettingsName();
	}
}
