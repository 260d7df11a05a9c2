/*
 * Gives three vertical text alignments that turn an anchor y into a baseline y from the text's
 * visual bounds. TOP places the text below the anchor, MIDDLE centres it on the anchor, and BOTTOM
 * puts the baseline on the anchor.
 */
package com.zalvevio.api.clc.graphics.util;

import java.awt.geom.Rectangle2D;

public enum VerticalAlignment {
	
	TOP("Top") {
		
		public double adjust(double y, Rectangle2D r) {
			return y + r.getHeight();
		}
		
	},
	
	MIDDLE("Middle") {
		
		public double adjust(double y, Rectangle2D r) {
			// Visual bounds above the baseline have a negative centre, so subtracting it moves the
			// baseline down by about half the text height.
			return y - r.getCenterY();
		}
		
	},
	
	BOTTOM("Bottom") {
		
		public double adjust(double y, Rectangle2D r) {
			return y;
		}
		
	};
	
	private final String name;
	
	VerticalAlignment(String name) {
		this.name = name;
	}
	
	public abstract double adjust(double y, Rectangle2D r);
	
	public String toString() {
		return name;
	}
	
}
