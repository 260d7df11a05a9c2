/*
 * Lists the stroke styles for a plotted line and builds a java.awt Stroke for a given LineWidth.
 * The shared createStroke multiplies the dash pattern and the dash offset by the width. For
 * example, LONG_DASH at WIDE (1.4) gives dashes {5.6, 5.6} and an offset of 2.8. NONE and LINE
 * override it to give no stroke and a solid stroke.
 */
package com.zalvevio.api.clc.editors.graph;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * List valid configurations for a line enum.
 */
public enum LineType {
	/**
	 * Order matters, because saved states store the ordinal of a constant. NONE returns null so
	 * that no line is drawn, and its NaN offset is never used.
	 */
	NONE("None", null, Float.NaN) {
		// Nothing will be drawn
		@Override
		public Stroke createStroke(final LineWidth lineWidth) {
			return null;
		}
	},
	LINE("Line", null, Float.NaN) {
		@Override
		public Stroke createStroke(final LineWidth lineWidth) {
			// Solid stroke at the raw width, with no dash array.
			return new BasicStroke(lineWidth.getWidth(), CAP, JOIN);
		}
	},
	LONG_DASH("Long dash", new float[] {4, 4}, 2),	
	SHORT_DASH("Short dash", new float[] {2, 2}, 1);
	
	private static final int CAP = BasicStroke.CAP_BUTT;
	private static final int JOIN = BasicStroke.JOIN_MITER;
	private static final float MITER = 1.0f;
	
	// Name
	private final String name;
	// Line
	private final float[] dashPattern;
	private final float dashOffset;
	
	
	public Stroke createStroke(final LineWidth lineWidth) {
		float width = lineWidth.getWidth();
		// Dash pattern
		float[] pattern;
		// Constants without a dash pattern would get an empty array here, but both such constants
		// override this method.
		if (dashPattern == null) pattern = new float[0];
		else pattern = new float[dashPattern.length];
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = dashPattern[i] * width;
		}
		// Dash offset
		float offset = dashOffset * width;
		
		// Create line
		return new BasicStroke(width, CAP, JOIN, MITER, pattern, offset);
	}
	
	@Override
	public String toString() {
		// Gives the display name, such as "Long dash"; name() still returns the constant
		// identifier.
		return name;
	}
	
	private LineType(final String name, final float[] dashPattern, final float dashOffset) {
		this.name = name;
		this.dashPattern = dashPattern;
		this.dashOffset = dashOffset;
	}
}
