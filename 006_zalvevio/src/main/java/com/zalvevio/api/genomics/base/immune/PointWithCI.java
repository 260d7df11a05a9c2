/*
 * Immutable holder of an x, y point together with lower and upper values; the constructor stores
 * all four as given without checking their order.
 */
package com.zalvevio.api.genomics.base.immune;

public class PointWithCI {
	
	private final double x;
	private final double y;
	private final double lower;
	private final double upper;
	
	public PointWithCI(
		double x, 
		double y,
		double lower,
		double upper
	) {
		this.x = x;
		this.y = y;
		this.lower = lower;
		this.upper = upper;
	}
	
	public double getX() {
		return x;
	}
	
	public double getY() {
		return y;
	}
	
	public double getLower() {
		return lower;
	}
	
	public double getUpper() {
		return upper;
	}
	
}
