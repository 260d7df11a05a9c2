/*
 * Holds a grid of source rectangles, indexed by column and then row, together with a drawing
 * scale, and reports the grid's total size.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.geom.Rectangle2D;

public class NonInteractiveCanvasSelection {
	private Rectangle2D[][] rectangles;
	private double scale; 	
	
	
	public NonInteractiveCanvasSelection(Rectangle2D[][] rectangles,
			double scale) {
		this.rectangles = rectangles;
		this.scale = scale;
	}
	
	public int getHorizontalRectangleCount() {
		return rectangles.length;
	}
	
	public int getVerticalRectangleCount() {
		// Reads the first column, so an empty grid throws ArrayIndexOutOfBoundsException.
		return rectangles[0].length;
	}
		
	public Rectangle2D getRectangle(int col, int row) {
		return rectangles[col][row];
	}
	
	public double getScale() {
		return scale;
	}	
	
	/**
	 * Sums the widths along the first row: columns 100 and 60 wide give 160.
	 */
	public double getWidth() {
		double w = 0;
		for(int i = 0; i < this.getHorizontalRectangleCount(); i++) {
			w = w + this.getRectangle(i,0).getWidth();
		}
		return w;
	}
	
	public double getHeight() {
		double h = 0;
		for(int i = 0; i < this.getVerticalRectangleCount(); i++) {
			h = h + this.getRectangle(0,i).getHeight();
		}
		return h;
	}
}
