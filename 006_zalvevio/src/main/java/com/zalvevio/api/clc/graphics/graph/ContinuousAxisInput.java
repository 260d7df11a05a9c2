package com.zalvevio.api.clc.graphics.graph;

/**
 * This adds a value count to the title and properties that AxisInput provides.
 */
public interface ContinuousAxisInput extends AxisInput {
	/** Returns the number of values in this continuous axis.
	 * @return the number of values in this continuous axis
	 */
	public int getValueCount();
}
