/*
 * Holds one label placed around the circle: its text, styling, caller data and owner, an angle in
 * radians and a radial offset. The constructor precomputes the cosine and the negated sine, which
 * xAt and yAt scale by radius plus offset, and labels sort top to bottom by the negated sine.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import java.awt.Color;
import java.awt.Font;

public final class LabelInfo implements Comparable<LabelInfo> {
	private final Object data;
	private final Object owner;
	private final String text;
	private final Font font;
	private final Color outlineColor;
	private final Color fillColor;
	private double angle;
	private double offset;
	private double cosAngle;
	private double negSinAngle;

	public LabelInfo(String text, Font font, double angle, double offset) {
		this(null, null, text, null, null, font, angle, offset);
	}

	public LabelInfo(Object data, Object owner, String text, Color fillColor,
			Color outlineColor, Font font, double angle, double offset) {
		this.data = data;
		this.owner = owner;
		this.text = text;
		this.fillColor = fillColor;
		this.outlineColor = outlineColor;
		this.font = font;
		// Java's % keeps the dividend's sign, so 5π/2 becomes π/2 while a negative angle stays
		// negative; the trig values below use the unreduced angle, which gives the same results.
		this.angle = angle % (2 * Math.PI);
		this.offset = offset;
		cosAngle = Math.cos(angle);
		negSinAngle = -Math.sin(angle);
	}

	public int compareTo(LabelInfo labelInfo) {
		return Double.compare(negSinAngle, labelInfo.negSinAngle);
	}

	public Object getData() {
		return data;
	}

	public Object getOwner() {
		return owner;
	}

	public String getText() {
		return text;
	}

	public Font getFont() {
		return font;
	}

	public Color getFillColor() {
		return fillColor;
	}

	public Color getOutlineColor() {
		return outlineColor;
	}

	public double getAngle() {
		return angle;
	}

	/**
	 * Open interval, so labels at exactly π/2 or 3π/2 count as right side.
	 */
	public boolean isLeftSide() {
		return Math.PI / 2 < angle && angle < Math.PI * 3 / 2;
	}

	public double getOffset() {
		return offset;
	}

	public double xAt(double r) {
		return cosAngle * (r + offset);
	}

	/**
	 * The sine is negated, so angles in the upper half give negative y.
	 */
	public double yAt(double r) {
		return negSinAngle * (r + offset);
	}

	public String toString() {
		return "LabelInfo[" + text + ", " + angle + ", " + offset + "]";
	}
}
