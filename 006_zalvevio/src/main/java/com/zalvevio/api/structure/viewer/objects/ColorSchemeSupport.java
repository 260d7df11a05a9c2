/*
 * Contract for viewer objects coloured by a ColorScheme that also report their last custom Color.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.viewer.editors.ColorScheme;

import java.awt.Color;

public interface ColorSchemeSupport {
	public void setColorScheme(ColorScheme colorScheme);
	public ColorScheme getColorScheme();
	public Color getLastCustomColor();
}
