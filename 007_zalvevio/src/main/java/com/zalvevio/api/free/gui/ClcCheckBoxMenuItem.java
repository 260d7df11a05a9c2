package com.zalvevio.api.free.gui;

import com.zalvevio.api.free.actions.framework.ActionModeComponent;
import com.zalvevio.api.free.actions.framework.ClcModeAction;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;

/**
 * Check box menu item driven by a ClcModeAction. The selection state of the
 * item mirrors the action's mode, and the disabled icon is derived from the
 * action's application icon.
 */
public final class ClcCheckBoxMenuItem extends JCheckBoxMenuItem implements ActionModeComponent {
	private static final long serialVersionUID = 4772784189872799292L;

	/**
	 * @param action
	 *            ClcModeAction for the component
	 */
	public ClcCheckBoxMenuItem( ClcModeAction action ) {
		super( action );
		// The action is passed to super and also kept here, because getDisabledIcon needs it.
		// Until this line runs, that field is null.
		setName( action.getClassKey() );
		this.action = action;
	}

	@Override
	public void setSelectedMode( boolean activated ) {
		// The mode is stored as the item's check state, so setSelectedMode and setState always
		// agree.
		setState( activated );
	}

	@Override
	public boolean getSelectedMode() {
		return getState();
	}

	@Override
	public Icon getDisabledIcon() {
		// The icon is derived from the action's application icon on every call and always uses
		// size16.
		return action.getApplicationIcon().deriveIconVariant( ClcIconSize.size16, ClcIconType.DISABLED );
	}

	private final ClcModeAction action;
}
