/*
 * Holds one label for a layouter to place: the objects it belongs to, its text, font, colours and
 * horizontal alignment, and the source point it is anchored at. Every field except the anchor is
 * final, and no method changes x or y, so an instance does not change once it is built.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.layout;

import com.zalvevio.api.clc.graphics.util.HorizontalAlignment;

import java.awt.Color;
import java.awt.Font;

public final class LabelInfo {
	
	private final Object source;
	private final Object info;
	private final String label;
	private final Font font;
	private final Color backgroundColor;
	private final Color frameColor;
	private final HorizontalAlignment justification;
	
	private double x, y;
	
	public LabelInfo(Object source, Object info, String label, HorizontalAlignment justification, Color backgroundColor, Color frameColor, Font font, double x, double y) {
		this.source = source;
		this.info = info;
		this.label = label;
		this.justification = justification;
		this.backgroundColor = backgroundColor;
		this.frameColor = frameColor;
		this.font = font;
		this.x = x;
		this.y = y;
	}
	
	public Object getSource() {
		return source;
	}
	
	public Object getInfo() {
		return info;
	}

	public String getLabel() {
		return label;
	}
	
	public HorizontalAlignment getJustificationMode() {
		return justification;
	}
	
	public Font getFont() {
		return font;
	}
	
	public Color getBackgroundColor() {
		return backgroundColor;
	}
	
	public Color getFrameColor() {
		return frameColor;
	}
	
	/**
	 * Returns the anchor x given at construction; the layouter measures the label's span around
	 * this point.
	 */
	public double getSourceX() {
		return x;
	}
	
	public double getSourceY() {
		return y;
	}
	
	/**
	 * Prints every field except the frame colour.
	 */
	public String toString() {
		return "LabelInfo[" + source + ", " + info + ", " + label + ", " + justification + ", " + backgroundColor + ", " + font + ", " + x + ", " + y + "]";
	}
}
