/*
 * Gives Venn diagram drawing nodes their parent's x and y offsets. The parent must be a
 * VennDiagramRootNode; any other parent fails the cast with ClassCastException.
 */
package com.zalvevio.api.clc.editors.venndiagram;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

abstract class VennDiagramChildNode<T extends Named> extends ChildDrawingNode {

	protected final double getXOffset() {
		final double xOffset = ((VennDiagramRootNode<T>)getParent()).getXOffset();
		return xOffset;
	}

	protected final double getYOffset() {
		final double yOffset = ((VennDiagramRootNode<T>)getParent()).getYOffset();
		return yOffset;
	}

}
