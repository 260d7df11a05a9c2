package com.zalvevio.api.clc.graphics.components;

import java.awt.Color;
import java.io.Serializable;

/**
 * A color gradient is a range along which colors are structured
 *
 */
public interface ColorGradient extends Serializable {
	/**
	 * Get the color for a given position in this color spectrum.
	 * @param position A value between 0.0 and 1.0
	 * @return the color for the given position
	 * @throws IllegalArgumentException if the position is outside the defined range
	 */
	Color getColor(float position);

}
