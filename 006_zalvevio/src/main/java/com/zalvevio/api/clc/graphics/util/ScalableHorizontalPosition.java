/*
 * A position compared only along x, so a drag picks it by horizontal distance alone and ignores y.
 */
package com.zalvevio.api.clc.graphics.util;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

public class ScalableHorizontalPosition extends ScalablePosition {
	
	public ScalableHorizontalPosition(ChildDrawingNode node) {
		super(node);
	}
	
	public ScalableHorizontalPosition(double fixedX, double fixedY, double scalableX, double scalableY) {
		super(fixedX, fixedY, scalableX, scalableY);
	}

	public double getDistance(double x, double y, double scaleX, double scaleY) {
		double dx = x - getFullX(scaleX);
		return Math.abs(dx);
	}

}
