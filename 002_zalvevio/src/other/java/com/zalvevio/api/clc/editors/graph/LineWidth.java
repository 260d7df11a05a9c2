package com.zalvevio.api.clc.editors.graph;

/**
 * List valid configurations for a line width enum.
 */
public enum LineWidth {
	/**
	 * Saved states keep the ordinal, so reordering changes loaded widths; widths also scale
	 * LineType dash patterns.
	 */
	THIN("Thin", 0.7f),
	MEDIUM("Medium", 1.0f),
	WIDE("Wide", 1.4f);
	
	// Fields
	private final String name;
	private final float width;
	
	public float getWidth() {
		return width;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	
	private LineWidth(final String name, final float width) {
		this.name = name;
		this.width = width;
	}
}
