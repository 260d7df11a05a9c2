/*
 * A single shared ClcIcon whose variants paint nothing but report the requested size as both width
 * and height, so it reserves square space in a layout. The icon type is ignored, and each call
 * builds a new Icon.
 */
package com.zalvevio.api.free.gui.icon;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public final class EmptyIcon extends ClcIcon
{
	private static ClcIcon instance = new EmptyIcon();
	
	public static ClcIcon getInstance() {
		return instance;
	}
	
	private EmptyIcon() {}
	
	@Override
	public Icon deriveIconVariant(ClcIconSize size, ClcIconType iconType)
	{
		final int s = size.getSize();
		// For size16 this Icon is 16 by 16 and invisible.
		return new Icon() {
			
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y)
			{				
			}
			
			@Override
			public int getIconWidth()
			{
				return s;
			}
			
			@Override
			public int getIconHeight()
			{
				return s;
			}
		};
	}
	
	@Override
	public String toString()
	{
		return "Empty icon";
	}
}
