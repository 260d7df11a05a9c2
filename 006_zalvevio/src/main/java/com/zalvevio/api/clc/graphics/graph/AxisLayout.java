package com.zalvevio.api.clc.graphics.graph;

/** Abstract class for calculating the layout of an axis regardless of user interface.
This class provides all necessary information about the axis, but does not specify
i.e. positions in pixels or points. That is delegated to interface specific classes.
*/
public abstract class AxisLayout
{
	/**
	 * min and max are in user coordinates. step is in user units, while stepSize is in UI units.
	 */
	protected double min, max;  // range of laid out axis, somewhat arbitrary for locarithmic
	protected int tickCount;    // number of ticks
	protected double step; // step in user coordinates
	protected double stepSize; // step in UI corrdinates
	protected String title;

	/** Get the number of ticks in the AxisLayout.
	* @return the number of ticks.
	*/
	public int getTickCount() { return tickCount; }

	/** Get the title of the AxisLayout.
	* @return the title.
	*/
	public String getTitle() { return title; }

	/** Get the size of the unit step.
	* @return the unit step size.
	*/
	public abstract double getUnitStepSize();

	/** Get the zero tickposition relative to the first tick.
	* @return the relative zero position.
	*/
	public abstract double getZeroTickPosition();

	/** Get a string representation of the i'th tickposition.
	* @param i index in the ticks.
	* @return a string representation.
	*/
	public abstract String getString(int i);

	/** Specifies the ticks that are major/minor.
	* @param i index in the ticks.
	* @return true if a major tick
	*/
	public abstract boolean isMajor(int i);

	/** Internal function that does the actual calculations.
	*/
	protected abstract void calc();

	/** Get the position (in ui Units) of the i'th tick
	* @param i index in the ticks.
	* @return the position.
	*/
	public double getPosition(int i)
	{
		// Positions are linear in the tick index and start at 0: with a stepSize of 20, tick 3
		// lies at 60. calc must have set stepSize first.
		double pos = (i * stepSize);
		return pos;
	}
}
