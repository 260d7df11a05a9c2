/*
 * Adds a menu entry, never shown on the toolbar, that opens the about dialog for the current
 * workbench manager. init must run before use: it calls the base init, sets A as the mnemonic and
 * registers the action in the help about group. The entry's name is built from the product name
 * each time it is asked for.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.AboutDialog;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/*******************************************************************************
 *                      AboutAction
 ******************************************************************************/

/**
 * Action showing the about dialog
 * 
 */
public class AboutAction extends ClcAction {

	/***************************************************************************
	 * Instance fields
	 **************************************************************************/
	/**
	 * The serial version UID of this class
	 */
	private static final long serialVersionUID = 6567516062683708449L;

	/**
	 * Constant name of the plugin and biocomponent group
	 */
	public static final String PLUGIN_GROUP = "free";

	/***************************************************************************
	 * Methods
	 **************************************************************************/

	@Override
	public boolean appliesTo(final Class<?>[] types) {
		// Returns true for every type array, so the selection never limits this action.
		return true;
	}

	@Override
	public void init(final WorkbenchManager wmgr) {
		super.init(wmgr);

		putValue(MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_A));

		StaticActionGroupDefinitions.HELP_ABOUT_GROUP.addAction(this);
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/logo");
	}

	@Override
	public String getName() {
		// Read on each call, so the label follows ProgramInfo's current product name.
		return "About " + ProgramInfo.getProductName();
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "about_action";
	}

	protected void execute(final ActionEvent evt) {
		// Opens the dialog with the manager stored by init.
		AboutDialog.showAbout(getManager());
	}

	@Override
	public int getPreferredMenuLocation() {
		// Fixed position value reported to the menu framework; the license entry reports 200.
		return 301;
	}

	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		// Null matches isInToolBar returning false.
		return null;
	}
}
