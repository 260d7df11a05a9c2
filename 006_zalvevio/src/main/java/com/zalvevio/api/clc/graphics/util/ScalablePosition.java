/*
 * Describes a point on each axis as a fixed part plus a part multiplied by a scale. The values are
 * either copied from a child node's offsets or given directly. Distances to a pointer are measured
 * on the full values for a given scale.
 */
package com.zalvevio.api.clc.graphics.util;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

public class ScalablePosition {
	
	double fixedX;
	double fixedY;
	double scalableX;
	double scalableY;
	
	public ScalablePosition(ChildDrawingNode node) {
		fixedX = node.getOffsetX();
		fixedY = node.getOffsetY();
		scalableX = node.getScalableOffsetX();
		scalableY = node.getScalableOffsetY();
	}
	
	public ScalablePosition(double fixedX, double fixedY, double scalableX, double scalableY) {
		this.fixedX = fixedX;
		this.fixedY = fixedY;
		this.scalableX = scalableX;
		this.scalableY = scalableY;
	}
	
	public double getFixedX() {
		return fixedX;
	}
	
	public double getFixedY() {
		return fixedY;
	}
	
	public double getScalableX() {
		return scalableX;
	}
	
	public double getScalableY() {
		return scalableY;
	}
	
	/**
	 * For example, fixed 10 and scalable 0.5 at scale 200 give 10 + 100 = 110.
	 */
	public double getFullX(double scaleX) {
		return fixedX + scalableX * scaleX;
	}
	
	public double getFullY(double scaleY) {
		return fixedY + scalableY * scaleY;
	}
	
	/**
	 * Straight-line distance; subclasses narrow it to one axis.
	 */
	public double getDistance(double x, double y, double scaleX, double scaleY) {
		double dx = x - getFullX(scaleX);
		double dy = y - getFullY(scaleY);
		return Math.sqrt(dx*dx + dy*dy);
	}
	
	@Override
    public String toString() {
		return fixedX+" ["+scalableX+"]; "+fixedY+" ["+scalableY+"]";
	}

}
