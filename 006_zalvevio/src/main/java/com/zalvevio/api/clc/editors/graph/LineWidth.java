/*
 * Four named line widths, each pairing the display name returned by toString with a stroke width
 * that LineType also uses to scale its dashes.
 */
package com.zalvevio.api.clc.editors.graph;

public enum LineWidth {

	THIN("Thin", 0.7f),
	MEDIUM("Medium", 1f),
	WIDE("Wide", 1.4f),
	EXTRA_WIDE("Extra wide", 2.5f),
	;

	private final String name;
	private final float width;

	/**
	 * @return the line width
	 */
	public float getWidth() {
		return width;
	}

	@Override
	public String toString() {
		return name;
	}

	private LineWidth(String name, float width) {
		this.name = name;
		this.width = width;
	}

}
