package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util;

public class LineSegment {
	private double x0, y0, x1, y1;
	/** make sure that (x0,y0) is leftmost coordinate, or the lower y if vertical */
	public LineSegment(double x0, double y0, double x1, double y1) {
		// Normalizing so that x0 <= x1 lets the range checks below compare ends directly.
		if (x0 > x1 || (x0==x1 && y0 > y1)) {
			double tmpx = x0, tmpy = y0;
			x0 = x1;
			y0 = y1;
			x1 = tmpx;
			y1 = tmpy;
		}
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
	}
	
	public boolean intersects(LineSegment s) {
		if (x0 == x1) {
			if (s.x0 == s.x1) {
				//both vertical
				if (s.x0 != x0) {
					return false;
				}
				// Swapping the order ensures this.y0 <= s.y0, so overlap reduces to y1 >= s.y0.
				if (s.y0 < y0) {
					return s.intersects(this);
				}
				return y1 >= s.y0;
			}
			//s not vertical
			if (s.x1 < x0 || s.x0 > x0) {
				return false;
			}
			//find y-coordinate of s at x=x0
			double t = (x0-s.x0) / (s.x1-s.x0);
			double sY = t * (s.y1-s.y0) + s.y0;
			return sY >= y0 && sY <= y1;
		}
		//this segment not vertical
		if (s.x0 == s.x1) {
			//s vertical, this not
			return s.intersects(this);
		}
		//neither is vertical
		if (x1 < s.x0 || s.x1 < x0) {
			return false;
		}
		//segments intersect in x; find slopes
		double a = (y1-y0) / (x1-x0);
		double sa = (s.y1-s.y0) / (s.x1-s.x0);
		//find intercepts
		double b = y0 - x0*a;
		double sb = s.y0 - s.x0*sa;
		// Slopes within 1e-6 count as parallel. These meet only when their intercepts also agree
		// within 1e-6.
		if (Math.abs(a - sa) < 0.000001) {
			//parallel
			return Math.abs(b-sb) < 0.000001;
		}
		//find intersection
		double x = (sb-b) / (a - sa);
		return x >= x0 && x <= x1 && x>= s.x0 && x <= s.x1;
	}
}
