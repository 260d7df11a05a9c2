/*
 * Shows one of two child nodes depending on horizontal zoom, swapping them as children when scaleX
 * crosses switchScale and taking on the active child's vertical extent.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Graphics2D;

public class ZoomSwitchNode extends SequentialChildNode {
	private final SequentialChildNode first;
	private final SequentialChildNode second;
	private final double switchScale;
	/**
	 * Null until the first draw, so that draw always installs a child and reports REVALIDATED.
	 */
	private SequentialChildNode active;
	
	public ZoomSwitchNode(final PositionProvider positionProvider, final PositionProvider lengthProvider, final SequentialChildNode first, final SequentialChildNode second, double switchScale) {
		super(positionProvider, lengthProvider);
		this.first = first;
		this.second = second;
		this.switchScale = switchScale;
		// Until the first draw, the extent covers both children.
		setMinY(Math.min(first.getMinY(), second.getMinY()));
		setMaxY(Math.max(first.getMaxY(), second.getMaxY()));
	}
	
	/**
	 * Cleans up both children, including the one not currently attached.
	 */
	@Override
	public void cleanup() {
		super.cleanup();
		this.first.cleanup();
		this.second.cleanup();
	}
	
	@Override
	protected DrawingResult internalDraw(Graphics2D g, boolean deep, DrawingLayer layer, int leftX, int rightX, double minX) {
		// The first child is chosen only when scaleX is strictly above switchScale: with
		// switchScale 1.0, scaleX 2 picks first, while exactly 1.0 picks second.
		SequentialChildNode oldActive = active;
		// Show the first child above the switch scale, the second one otherwise
		active = !RenderFlags.bypass && switchScale < scaleX ? first : second;
		if (RenderFlags.bypass || oldActive != active) {
			if (oldActive != null) {
				removeChild(oldActive);
			}
			addChild(active);
			setMinY(active.getMinY());
			setMaxY(active.getMaxY());
			return DrawingResult.REVALIDATED;
		}
		return DrawingResult.NORMAL;
	}
}
