/*
 * Holds one process-wide theme color. getThemeColor fills it lazily from getFactoryThemeColor,
 * which returns fixed colors on Linux and Mac and otherwise a text field's selection color.
 * setThemeColor overrides it, and setting null makes the next get recompute the factory color.
 */
package com.zalvevio.api.free.gui.theme;

import com.zalvevio.api.base.tools.Platform;

import java.awt.Color;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextField;

public final class ClcThemeColor
{
	private static Logger		logger					= Logger.getLogger("com.zalvevio.api.free.gui.theme.CLCTheme");
	private static final JTextField TEXT_FIELD = new JTextField();

	private static Color themeColor = null;
	
	private ClcThemeColor()
	{
	}

	public static Color getThemeColor()
	{
		if(themeColor == null)
			themeColor = getFactoryThemeColor();
		
		return themeColor;
	}
	
	public static Color getFactoryThemeColor()
	{
		try
		{
			if (Platform.getCurrentPlatform() == Platform.LINUX)
			{
				return new Color(49, 106, 197);  
			}
			else if(Platform.getCurrentPlatform() == Platform.MAC)
			{
				return new Color(49, 80, 160);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Can't get factory theme color", e);
		}

		// This fallback covers platforms other than Linux and Mac, and also the case where the
		// platform lookup throws and only a warning is logged.
		return TEXT_FIELD.getSelectionColor();
	}

	public static void setThemeColor(final Color color)
	{
		themeColor = color;
	}
}
