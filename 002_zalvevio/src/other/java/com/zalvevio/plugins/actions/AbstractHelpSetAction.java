/*
 * Gives help menu actions a shared base: subclasses name a help set and a mnemonic, and init
 * fetches that help set's broker once, sets the mnemonic and registers the action in the help
 * group. execute then shows help through the cached broker, so init has to run before the action
 * is triggered. Actions built on it appear in the menu, not the toolbar, and apply to any
 * selection.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.help.HelpBroker;
import javax.swing.JComponent;

/*******************************************************************************
 *                       AbstractHelpSetAction
 ******************************************************************************/

/**
 * Base action that displays a help set
 * 
 */
public abstract class AbstractHelpSetAction extends ClcAction {

	/***************************************************************************
	 * Instance fields
	 **************************************************************************/

	/**
	 * The serial version UID of this class
	 */
	private static final long serialVersionUID = -2700457265550856448L;

	/**
	 * Help broker of the help set
	 */
	private HelpBroker helpBroker;

	/***************************************************************************
	 * Abstract methods
	 **************************************************************************/

	/**
	 * 
	 * @return name of the help set to load
	 */
	protected abstract String getHelpSetName();

	/**
	 * 
	 * @return mnemonic key of the action
	 */
	protected abstract int getMnemonicKey();

	/***************************************************************************
	 * Methods
	 **************************************************************************/

	@Override
	public boolean appliesTo(final Class<?>[] types) {
		return true;
	}

	/**
	 * Load the help broker
	 */
	private void loadHelpBroker() {
		// Fetched once and reused by every execute, so a help set name that changes later has no
		// effect.
		helpBroker = HelpFetcher.fetchHelpBrooker(getHelpSetName());
	}

	@Override
	public void init(final WorkbenchManager wmgr) {
		super.init(wmgr);

		// getHelpSetName and getMnemonicKey are both called inside init, so a subclass must be
		// able to answer them by then.
		loadHelpBroker();

		putValue(MNEMONIC_KEY, Integer.valueOf(getMnemonicKey()));

		StaticActionGroupDefinitions.HELP_HELP.addAction(this);
	}

	protected void execute(final ActionEvent evt) {
		// Uses the broker fetched in init; it is not fetched again here.
		HelpFetcher.displayHelpFromSource(helpBroker);
	}

	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/help_blue");
	}
}
