/*
 * Gives three horizontal text alignments. Each one reports how far text reaches left and right of
 * an anchor and shifts a drawing x given the text's bounds. Each also carries the matching Swing
 * label and GridBagConstraints anchor constants.
 */
package com.zalvevio.api.clc.graphics.util;

import java.awt.GridBagConstraints;
import java.awt.geom.Rectangle2D;

import javax.swing.JLabel;

public enum HorizontalAlignment {
	
	LEFT("Left", JLabel.LEFT, GridBagConstraints.WEST) {
		
		public double getLeftExtent(double textWidth) {
			return 0;
		}
		
		public double getRightExtent(double textWidth) {
			return textWidth;
		}
		
		public double adjust(double x, Rectangle2D r) {
			return x;
		}
		
	},
	
	CENTER("Center", JLabel.CENTER, GridBagConstraints.CENTER) {
		
		public double getLeftExtent(double textWidth) {
			return textWidth / 2;
		}
		
		public double getRightExtent(double textWidth) {
			return textWidth / 2;
		}
		
		public double adjust(double x, Rectangle2D r) {
			// For width 40 starting at 0, the centre is 20, so an anchor at 100 draws from 80.
			return x -r.getCenterX();
		}
		
	},
	
	RIGHT("Right", JLabel.RIGHT, GridBagConstraints.EAST) {
		
		public double getLeftExtent(double textWidth) {
			return textWidth;
		}
		
		public double getRightExtent(double textWidth) {
			return 0;
		}
		
		public double adjust(double x, Rectangle2D r) {
			// For width 40, an anchor at 100 draws from 60, so the text ends at the anchor.
			return x - r.getWidth();
		}
		
	};
		
	private final String name;
	public final int swingConstant;
	public final int gridBagConstraint;
	
	HorizontalAlignment(String name, int swingConstant, int gridBagConstraint) {
		this.name = name;
		this.swingConstant = swingConstant;
		this.gridBagConstraint = gridBagConstraint;
	}
	
	public abstract double getLeftExtent(double textWidth);
	
	public abstract double getRightExtent(double textWidth);
	
	public abstract double adjust(double x, Rectangle2D r);
	
	public String toString() {
		return name;
	}
	
}
