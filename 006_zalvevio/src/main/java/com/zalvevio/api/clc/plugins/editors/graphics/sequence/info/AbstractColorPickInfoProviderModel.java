/*
 * Keeps one picked foreground color and one picked background color. setColors runs after each
 * change so subclasses can rebuild their color tables from them. Both colors are saved and loaded
 * through State.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;

import java.awt.Color;

public abstract class AbstractColorPickInfoProviderModel extends AbstractColorSchemeInfoProviderModel {

	private static final String KEY_FG_COLOR = "fgColor";
	private static final String KEY_BG_COLOR = "bgColor";

	private Color fgColor;
	private Color bgColor;

	public AbstractColorPickInfoProviderModel(String name) {
		super(name);
	}

	public Color getFgColor() {
		return fgColor;
	}

	public void setFgColor(Color fgColor) {
		this.fgColor = fgColor;
		// setColors runs before the event, so listeners see the rebuilt tables.
		setColors();
		fireColorChange();
	}

	public Color getBgColor() {
		return bgColor;
	}

	public void setBgColor(Color bgColor) {
		this.bgColor = bgColor;
		setColors();
		fireColorChange();
	}

	@Override
	protected void loadModelInternal(State model) {
		super.loadModelInternal(model);
		Color c;
		c = (Color) model.get(KEY_FG_COLOR, Color.class);
		// A key that is missing or null keeps the color already held.
		if (c != null) fgColor = c;
		c = (Color) model.get(KEY_BG_COLOR, Color.class);
		if (c != null) bgColor = c;
		setColors();
		fireReloadModelEvent();
	}


	@Override
	protected State saveModelInternal() {
		State model = super.saveModelInternal();
		model.put(KEY_FG_COLOR, fgColor);
		model.put(KEY_BG_COLOR, bgColor);
		return model;
	}

	@Override
	protected void setToFactoryInternal() {
		// These defaults match the colors the picker labels start with.
		fgColor = Color.RED;
		bgColor = Color.PINK;
		setColors();
	}

}
