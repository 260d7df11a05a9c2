package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.viewer.editors.ColorScheme;

/**
 * Support for multiple backbone color scheme backbone drawing implementations.
 */
public interface BackboneColorSchemeSupport {
	/**
	 * Setter and getter for the scheme used to color the backbone.
	 */
	void setBackboneColorScheme(ColorScheme colorScheme);
	ColorScheme getBackboneColorScheme();
}
