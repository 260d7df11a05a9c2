/*
 * A label that swaps between 16-pixel variants of one ClcIcon on mouse events: HOT while hovered,
 * and NORMAL on exit, release or press. Swing shows the DISABLED variant while the label is
 * disabled. A left-button press on an enabled label runs the optional runnable before the icon is
 * reset. Icon swaps are skipped while disabled, so the disabled image is not overwritten.
 */
package com.zalvevio.api.free.gui.icon;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

public class ClcIconLabel extends JLabel
{
	private static final long serialVersionUID = -8909975077979003728L;
	private final Icon normalIcon;
	private final Icon hotIcon;

	public ClcIconLabel(final ClcIcon icon)
	{
		this(icon, null);
	}
	
	public ClcIconLabel(final ClcIcon icon, final Runnable iconClickedRunner)
	{
		super(icon);
		this.setDisabledIcon(icon.deriveIconVariant(ClcIconSize.size16, ClcIconType.DISABLED));
		
		// Both variants are derived once here and reused, so mouse events only switch references.
		normalIcon = icon.deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL);
		hotIcon = icon.deriveIconVariant(ClcIconSize.size16, ClcIconType.HOT);

		this.addMouseListener(new MouseAdapter()
		{			
			@Override
			public void mouseEntered(MouseEvent e)
			{
				// While disabled, the hot icon is not set, so the disabled icon stays visible.
				if(isEnabled())
					setIcon(hotIcon);
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				setNormalIcon();
			}
			
			@Override
			public void mouseReleased(MouseEvent e)
			{
				setNormalIcon();
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				if(isEnabled())
				{
					// Only the left button triggers the runnable; other buttons just reset the
					// icon below.
					if(e.getButton() == MouseEvent.BUTTON1)
					{
						if(iconClickedRunner != null)
							iconClickedRunner.run();
					}
				}
				// The icon is reset after the runnable, so the label shows NORMAL even though the
				// cursor is still over it.
				setNormalIcon();
			}			

			private void setNormalIcon()
			{
				if(isEnabled())
					setIcon(normalIcon);
			}
		});
	}	
}
