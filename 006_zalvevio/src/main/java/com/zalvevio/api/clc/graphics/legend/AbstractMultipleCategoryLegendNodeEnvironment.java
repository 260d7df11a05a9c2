/*
 * Supplies a base legend-node environment that returns the shared default string-node font and one
 * display model, created with each instance and kept for its lifetime.
 */
package com.zalvevio.api.clc.graphics.legend;

import com.zalvevio.api.clc.graphics.graph.StringNode;

import java.awt.Font;

public abstract class AbstractMultipleCategoryLegendNodeEnvironment implements MultipleCategoryLegendNode.Environment {

	private final LegendDisplayModel defaultLegendDisplayModel = new DefaultLegendDisplayModel();

	@Override
	public Font getFont() {
		return StringNode.DEFAULT_FONT;
	}

	@Override
	public LegendDisplayModel getLegendDisplayModel() {
		return defaultLegendDisplayModel;
	}
	
}
