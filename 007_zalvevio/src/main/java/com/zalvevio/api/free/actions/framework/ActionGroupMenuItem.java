package com.zalvevio.api.free.actions.framework;

import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Menu item for an action within an ActionGroup. When disabled, it shows the disabled variant of the
 * action's application icon, if the action has one.
 * 
 * @see ClcAction
 * @see JMenuItem
 */
class ActionGroupMenuItem extends JMenuItem {
	
	private static final long serialVersionUID = -2933833345144817558L;
	/**
	 * Reference to the AG which is containing this menu-item
	 */
	final ActionGroup group;
	/**
	 * action supplies the Swing state and clcAction only supplies the disabled icon. The two are
	 * passed separately.
	 */
	ActionGroupMenuItem(final ActionGroup group, final Action action, final ClcAction clcAction) {
		super(action);
		this.group = group;
		this.clcAction = clcAction;
	}

	final ClcAction clcAction;

	@Override
	public Icon getDisabledIcon() {
		// Uses the 16-pixel disabled variant of the application icon. When that is null, Swing's
		// default disabled icon is used. clcAction must not be null.
		if (clcAction.getApplicationIcon() != null)
			return clcAction.getApplicationIcon().deriveIconVariant(ClcIconSize.size16, 
					ClcIconType.DISABLED);
		else
			return super.getDisabledIcon();
	}

}
