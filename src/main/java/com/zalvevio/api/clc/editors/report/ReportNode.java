package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;

import java.awt.Font;

/**
 * The drawing of one element of a report in the report editor. The editor stacks these nodes
 * vertically, using their heights, and passes its font on to each of them.
 */
public abstract class ReportNode extends RootDrawingNode {

	public ReportNode() {
		super();
	}

	/**
	 * Applies the editor's font to the node; a node may keep parts of its own font.
	 */
	public abstract void setFont(Font font);

	public abstract double getWidth();

	public abstract double getHeight();
}
