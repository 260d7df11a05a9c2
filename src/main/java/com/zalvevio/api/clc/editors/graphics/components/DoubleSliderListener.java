package com.zalvevio.api.clc.editors.graphics.components;

/**
 * Listens to a {@link DoubleSlider}.
 */
public interface DoubleSliderListener {

	/**
	 * Called when a limit of the slider changed to the given value.
	 */
	void limitChanged(float value);

	/**
	 * Called when the start slider changed.
	 */
	void changeStarting();

	/**
	 * Called when the end slider changed.
	 */
	void changeEnding();
}
