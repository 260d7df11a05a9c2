/*
 * Root drawing node holding one grid-drawing MeasureChildNode, with every size value passed to
 * setSize as zero.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;

public class MeasureRootNode extends RootDrawingNode {
	public MeasureRootNode() {
		addChild(new MeasureChildNode());
	}

	@Override
	protected void setSize() {
		setSize(0, 0, 0, 0);
	}

}
