/*
 * An abstract clickable label that shows a close icon and hands each click to the subclass's close
 * method, together with an optional user object fixed at construction. On Mac it uses the red-ball
 * icon, elsewhere the red X. Hovering switches to the HOT variant, and leaving or clicking
 * restores NORMAL. The platform is checked again on every mouse event, and the icon variant is
 * derived each time.
 */
package com.zalvevio.api.free.gui.theme;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.focus.ClcFocusLabel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public abstract class CloseButton extends ClcFocusLabel
{
	private static final long serialVersionUID = -515258757024633965L;

	private Object userObject = null;

	// The close button can contain a user object to identify an instance - can
	// be used in the close method

	public CloseButton(final String toolTip)
	{
		this.init(toolTip);
	}

	public CloseButton(final String toolTip, final Object userObject)
	{
		this.userObject = userObject;
		this.init(toolTip);
	}

	private void init(final String toolTip)
	{
		final ClcIcon redX = new DefaultClcIcon("buttons/close_x_red");
		final ClcIcon macClose = new DefaultClcIcon("buttons/red_ball");
		// The red X is set first and only replaced on Mac, so every other platform keeps it.
		this.setIcon(redX.deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));

		if(Platform.getCurrentPlatform() == Platform.MAC)
			this.setIcon(macClose.deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));

		this.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseEntered(final MouseEvent e)
			{
				if (Platform.getCurrentPlatform() == Platform.MAC)
				{
					CloseButton.this.setIcon(macClose.deriveIconVariant(ClcIconSize.size16, ClcIconType.HOT));
				}
				else
				{
					CloseButton.this.setIcon(redX.deriveIconVariant(ClcIconSize.size16, ClcIconType.HOT));
				}
			}

			@Override
			public void mouseExited(final MouseEvent e)
			{
				if (Platform.getCurrentPlatform() == Platform.MAC)
				{
					CloseButton.this.setIcon(macClose.deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));
				}
				else
				{
					CloseButton.this.setIcon(redX.deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));
				}
			}

			@Override
			public void mouseClicked(final MouseEvent e)
			{
				// The user object is null when the one-argument constructor was used.
				CloseButton.this.close(CloseButton.this.userObject);
				// Runs the exit logic directly so the icon returns to NORMAL right after closing,
				// without waiting for an exit event.
				this.mouseExited(e);
			}
		});

		this.setToolTipText(toolTip);
	}

	/**
	 * The subclass decides what closing means; it receives the object passed at construction.
	 */
	protected abstract void close(Object userObject);
}
