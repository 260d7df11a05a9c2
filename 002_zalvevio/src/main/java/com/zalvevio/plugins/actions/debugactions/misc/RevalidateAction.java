/*
 * Registers a debug menu entry named for revalidating the editor, available for any selection,
 * that also takes part in user settings state. init adds the entry to the debug misc group.
 * getUserState returns null and setUserState leaves the action unchanged, so no settings are kept
 * for it.
 */
package com.zalvevio.plugins.actions.debugactions.misc;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.io.Serializable;

import javax.swing.JComponent;

public class RevalidateAction extends ClcAction implements UserSettingsStateable {
	private static final long serialVersionUID = -3777638241270926466L;

	public RevalidateAction() {
		super();
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Usage context
	 */

	public boolean appliesTo( Class<?>[] classes ) {
		// Always true, even for an empty selection or a null array, since the argument is never
		// read.
		return true;
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Serialization
	 */

	public Serializable getUserState() {
		// Returning null means this action has no state to save.
		return null;
	}

	/**
	 * Ignores whatever state is passed in, including null.
	 */
	public void setUserState( Serializable arg0 ) {
	}
	
	public void init( WorkbenchManager mgr ) {
		super.init( mgr );
		StaticActionGroupDefinitions.DEBUG_MISC_GROUP.addAction( this );
	}
	
	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Basic properties
	 */

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	public String getName() {
		return "Revalidate Editor";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "revalidate";
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Location
	 */

	public int getPreferredMenuLocation() {
		return 20;
	}

	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Execution
	 */
	
	protected void execute( ActionEvent arg0 ) {
	}

	/**
	 * null means no custom toolbar component, which is consistent with isInToolBar returning
	 * false.
	 */
	public JComponent getToolbarComponent() {
		return null;
	}

}
