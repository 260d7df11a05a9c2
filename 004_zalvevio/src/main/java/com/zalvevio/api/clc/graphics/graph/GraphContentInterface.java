/*
 * Lets graph content receive its axes and origin, and redraw.
 */
package com.zalvevio.api.clc.graphics.graph;

public interface GraphContentInterface {
	public void setAxes(AxisNode xAxis, AxisNode yAxis);
	public void setOrigin(double originFromLeft, double originFromRight);
	void redraw();
}
