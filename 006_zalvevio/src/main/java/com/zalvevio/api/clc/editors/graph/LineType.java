/*
 * Named line styles that each turn a LineWidth into an AWT stroke. NONE yields no stroke, LINE a
 * solid stroke, and the dashed styles scale their dash pattern and offset by the width.
 */
package com.zalvevio.api.clc.editors.graph;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * Type of lines.
 */
public enum LineType {

	/**
	 * Returns null, so code that uses the stroke must handle the case where no line is drawn.
	 */
	NONE("None", null, Float.NaN) {
		@Override
		public Stroke createStroke(LineWidth lineWidth) {
			return null;
		}
	},
	LINE("Line", null, Float.NaN) {
		@Override
		public Stroke createStroke(LineWidth lineWidth) {
			return new BasicStroke(lineWidth.getWidth(), CAP, JOIN);
		}
	},
	/**
	 * With WIDE (1.4) this gives dashes {5.6, 5.6} and offset 2.8; with THIN (0.7) it gives {2.8,
	 * 2.8} and offset 1.4.
	 */
	LONG_DASH("Long dash", new float[] {4, 4}, 2),
	SHORT_DASH("Short dash", new float[] {2, 2}, 1),
	;

	/**
	 * Every stroke built here uses butt caps and miter joins; dashed strokes also use a miter
	 * limit of 1.
	 */
	private final static int CAP = BasicStroke.CAP_BUTT;
	private final static int JOIN = BasicStroke.JOIN_MITER;
	private final static float MITER = 1;

	private final String name;
	private final float[] dashPattern;
	private final float dashOffset;

	public Stroke createStroke(LineWidth lineWidth) {
		
		// Dash lengths and offset scale with the line width.
		final float w = lineWidth.getWidth();
		final float[] dp;
		if (dashPattern == null) {
			dp = new float[0];
		} else {
			dp = new float[dashPattern.length];
		}
		for (int i = 0; i < dp.length; ++i) {
			dp[i] = dashPattern[i] * w;
		}
		final float d = dashOffset * w;
		
		return new BasicStroke(w, CAP, JOIN, MITER, dp, d);
	}

	@Override
	public String toString() { return name; }

	private LineType(String name, float[] dashPattern, float dashOffset) {
		this.name = name;
		this.dashPattern = dashPattern;
		this.dashOffset = dashOffset;
	}

}
