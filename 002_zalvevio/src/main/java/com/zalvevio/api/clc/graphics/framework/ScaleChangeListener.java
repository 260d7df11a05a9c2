package com.zalvevio.api.clc.graphics.framework;

/**
 * This implements a listener for scaling changes of AbstractDrawingNode.
 * 
 *
 */
public interface ScaleChangeListener {
	/**
	 * Only the horizontal scale is passed to listeners.
	 */
	public void scaleChanged(double xScale);
}
