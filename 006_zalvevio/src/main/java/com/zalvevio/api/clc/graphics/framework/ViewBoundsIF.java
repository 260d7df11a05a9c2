package com.zalvevio.api.clc.graphics.framework;

/**
 * Scroll bars, etc. have an actual double position and limits -- possibly
 * fractional -- and drawn integer position and limits -- possibly rounded
 * off to integer for positions and less or equal integers for position selections.
 */
public interface ViewBoundsIF {
	/**
	 * Position and limits are in model units. Height and width are scroll bar pixels.
	 */
	public double getPosition();
	public void setPosition(double pos);
	public int getHeight();
	public int getWidth();

	/**
	 * Actual min limit as a double.
	 */
	public double getMinLimit();
	/**
	 * Actual max limit as a double.
	 */
	public double getMaxLimit();
}
