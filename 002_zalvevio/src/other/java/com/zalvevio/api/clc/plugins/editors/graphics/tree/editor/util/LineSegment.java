package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util;

public class LineSegment {
    private double x0, y0, x1, y1;

    public LineSegment(double x0, double y0, double x1, double y1) {
	// we always think of a segment going left to right
	if (x0 > x1 || x0 == x1 && y0 > y1) {
	    double tmp = x0;
	    double tmp2 = y0;
	    x0 = x1;
	    y0 = y1;
	    x1 = tmp;
	    y1 = tmp2;
	}
	this.x0 = x0;
	this.y0 = y0;
	this.x1 = x1;
	this.y1 = y1;
    }

    public boolean intersects(LineSegment s) {
	if (x0 == x1) {
	    // this is a vertical line/point.
	    if (s.x0 == s.x1) {
		// s is vertical/point, too
		if (s.x0 != x0) {
		    return false;
		} else {
		    // lines/points overlap
		    if (s.y0 < y0) {
			// Swaps roles so this starts lower. Overlap then means this reaches s's start.
			return s.intersects(this);
		    }
		    return y1 >= s.y0;
		}
	    } else {
		// s is point or real line, this is vertical line
		if (s.x1 < x0 || s.x0 > x0) {
		    // s to the right or left of this line
		    return false;
		} else {
		    // intersection x = this.x == s.x.. find y
		    double y = s.y0 + ((x0 - s.x0) / (s.x1 - s.x0))
			    * (s.y1 - s.y0);
		    // y is where s crosses the vertical line x = x0.
		    return y >= y0 && y <= y1;
		}
	    }
	} else {
	    // this is a point or real line
	    if (s.x0 == s.x1) {
		// s is a vertical line/point, reuse code above
		return s.intersects(this);
	    } else {
		// both are real, non-vertical lines or points
		// lets begin by testing the intervals of the x values
		if (x1 < s.x0 || s.x1 < x0) {
		    // this has values of x to the left or right of s
		    return false;
		}

		// get slopes and offsets of lines
		double a1 = (y1 - y0) / (x1 - x0);
		double a2 = (s.y1 - s.y0) / (s.x1 - s.x0);
		double b1 = y0 - a1 * x0;
		double b2 = s.y0 - a2 * s.x0;
		// Slopes within 1e-6 count as parallel. The x ranges already overlap, so equal offsets
		// mean the segments share points.
		if (Math.abs(a1 - a2) < 0.000001) {
		    // parallel or equal slopes.. test offsets and we know there
		    // is overlap.
		    return Math.abs(b1 - b2) < 0.000001;
		} else {
		    // only a single point of intersection.. test if it is
		    // internal to both intervals
		    double x = (b2 - b1) / (a1 - a2);
		    // For (0,0)-(2,2) and (0,2)-(2,0): a1=1, a2=-1, b1=0, b2=2, so x=1, which lies inside
		    // both ranges.
		    return x >= x0 && x <= x1 && x >= s.x0 && x <= s.x1;
		}
	    }
	}
    }
}
