/*
 * Wraps an optional AWT color; the constructor is private, so the only colorless instance is the
 * shared NO_COLOR, which color(null) returns, and callers test isNoColorChosen rather than null.
 */
package com.zalvevio.api.clc.datatypes.report;

import java.awt.Color;

public final class ColorChoice {

	public static final ColorChoice NO_COLOR = new ColorChoice((Color) null);
	
	public static ColorChoice color(Color color) {
		return (null==color ? NO_COLOR : new ColorChoice(color));
	}
	
	private final Color color;
	private ColorChoice(Color color) {
		this.color = color;
	}
	
	public boolean isNoColorChosen() {
		return null == color;
	}

	/**
	 * @return null when {@link #isNoColorChosen()}.
	 */
	public Color getColor() {
		return color;
	}
	
}
