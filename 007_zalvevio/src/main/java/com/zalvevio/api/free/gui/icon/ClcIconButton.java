/*
 * A button that shows a ClcIcon: its 16-pixel NORMAL variant is set once at construction, and the
 * DISABLED variant is derived again on every getDisabledIcon call.
 */
package com.zalvevio.api.free.gui.icon;

import javax.swing.Icon;
import javax.swing.JButton;

public final class ClcIconButton extends JButton
{
	private static final long	serialVersionUID	= 8447322835669827703L;
	private ClcIcon	icon;

	public ClcIconButton(String title, ClcIcon icon)
	{
		super(title);
		this.icon = icon;
		setIcon(this.icon.deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));
	}

	
	/**
	 * Swing asks this method for the disabled look, so overriding it puts the icon's own DISABLED
	 * variant in place of the greyed image Swing would compute.
	 */
	@Override
	public final Icon getDisabledIcon() {
		return icon.deriveIconVariant(ClcIconSize.size16, ClcIconType.DISABLED);
	}
}
