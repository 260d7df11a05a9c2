/*
 * Wraps either a fixed Icon or a classpath resource path. The resource is loaded into an ImageIcon
 * on the first deriveIconVariant call and cached. The size and type arguments are ignored in both
 * cases.
 */
package com.zalvevio.api.free.gui.icon;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class SimpleClcIcon extends ClcIcon
{
	private String	path;
	private Icon icon = null;
	
	
	public SimpleClcIcon(String iconPath)
	{
		this.path = iconPath;
	}
	
	public SimpleClcIcon(final Icon icon) {
		this.icon = icon;
	}


	@Override
	public Icon deriveIconVariant(ClcIconSize size, ClcIconType iconType)
	{		
		if (icon != null)
		{
			return icon;
		}
		final ClassLoader cl = this.getClass().getClassLoader();
		// The path is resolved through this class's class loader, and the result is stored so that
		// later calls skip the load.
		this.icon = new ImageIcon(cl.getResource(path));
		return icon;
	}

	@Override
	public String toString()
	{
		// The path-based constructor leaves path set, so toString shows it; the Icon constructor
		// leaves it null.
		if(path != null)
			return path;
		else
			return "Icon created in code";
	}
}
