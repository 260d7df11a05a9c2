/*
 * Three granularity levels, each scaling a value by a fixed factor with the result capped at 1.0.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel;

public enum GranularityAdjustment {
	FINE    ("Fine", 2.0),
	DEFAULT ("Default", 1.0),
	COARSE  ("Coarse", 0.5);

	public final String name;
	private final double scaleAdjustmentFactor;

	GranularityAdjustment(String name, double scaleAdjustmentFactor) {
		this.name = name;
		this.scaleAdjustmentFactor = scaleAdjustmentFactor;
	}

	/**
	 * For example, FINE turns 0.3 into 0.6 and 0.7 into 1.0 because of the cap, while COARSE turns
	 * 0.3 into 0.15.
	 */
	public double adjustScale(double scale) {
		return Math.min(1.0, scale * scaleAdjustmentFactor);
	}

	@Override
	public String toString() {
		return name;
	}
}
