/*
 * Declares a menu entry named License information, registered in the help license group during
 * init, shown in the menu but not the toolbar and applying to any selection. invokesDialog returns
 * true, marking the action as one that opens a dialog, while execute itself has no body here.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

/*******************************************************************************
 *                          AboutLicenseAction
 ******************************************************************************/

/**
 * Menu action for license information
 * 
 */
public class AboutLicenseAction extends ClcAction {

	/***************************************************************************
	 * Instance fields
	 **************************************************************************/
	/**
	 * The serial version UID of this class
	 */
	private static final long serialVersionUID = 8421360272446661679L;

	/***************************************************************************
	 * Methods
	 **************************************************************************/

	@Override
	public boolean appliesTo(final Class<?>[] types) {
		return true;
	}

	@Override
	public void init(final WorkbenchManager wmgr) {
		super.init(wmgr);
		// Registration happens here, after the base setup, so the entry joins its group only once
		// init has been called.
		StaticActionGroupDefinitions.HELP_LICENSE_GROUP.addAction(this);
	}

	public boolean invokesDialog() {
		return true;
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/logo");
	}

	@Override
	public String getName() {
		return "License information";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		// Fixed key for this action class, distinct from the about action's about_action.
		return "about_license_action";
	}

	protected void execute(final ActionEvent evt) {
	}

	@Override
	public int getPreferredMenuLocation() {
		// Lower than the 301 reported by the about action.
		return 200;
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
}
