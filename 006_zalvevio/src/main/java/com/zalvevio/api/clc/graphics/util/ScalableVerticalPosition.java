/*
 * A position compared only along y, so a drag picks it by vertical distance alone. Its text form
 * shows only the fixed y.
 */
package com.zalvevio.api.clc.graphics.util;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

public class ScalableVerticalPosition extends ScalablePosition {
	
	public ScalableVerticalPosition(ChildDrawingNode node) {
		super(node);
	}
	
	public ScalableVerticalPosition(double fixedX, double fixedY, double scalableX, double scalableY) {
		super(fixedX, fixedY, scalableX, scalableY);
	}

	public double getDistance(double x, double y, double scaleX, double scaleY) {
		double dy = y - getFullY(scaleY);
		return Math.abs(dy);
	}
	
	@Override
    public String toString() {
		return "ScalableVerticalPosition["+fixedY+"]";
	}

}
