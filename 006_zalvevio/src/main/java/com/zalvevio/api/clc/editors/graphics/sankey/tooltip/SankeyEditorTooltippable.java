/*
 * Tooltip source for a fixed plot coordinate, whose text only reports the x and y given to the
 * constructor.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.tooltip;

import com.zalvevio.api.clc.editors.tooltip.EditorTooltippable;

public class SankeyEditorTooltippable implements EditorTooltippable {
	private final double x;
	private final double y;
	
	public SankeyEditorTooltippable(double x, double y) {
		super();
		this.x = x;
		this.y = y;
	}

	@Override
	public String getTooltip() {
		return "Tooltip for (" + x + ", " + y + ")";
	}
}
