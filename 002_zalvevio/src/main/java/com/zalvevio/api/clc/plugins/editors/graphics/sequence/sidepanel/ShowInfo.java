/*
 * Holds a serializable pair of a visibility flag and a color, with bean-style getters and setters;
 * the no-argument constructor starts hidden with FeatureShowModel.DEFAULT_COLOR.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import java.awt.Color;
import java.io.Serializable;

public class ShowInfo implements java.io.Serializable {

	private static final long serialVersionUID = -6022762348908019218L;

	// Members
	public boolean shouldShow;
	/**
	 * Stored as given by the constructor or setColor, so a null passed in is kept as null.
	 */
	public Color color;

	// Constructors
	public ShowInfo() {
		this(false, FeatureShowModel.DEFAULT_COLOR);
	}

	public ShowInfo(boolean show, Color c) {
		this.shouldShow = show;
		this.color = c;
	}

	public boolean isShouldShow() {
		return shouldShow;
	}

	public void setShouldShow(boolean shouldShow) {
		this.shouldShow = shouldShow;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

}
