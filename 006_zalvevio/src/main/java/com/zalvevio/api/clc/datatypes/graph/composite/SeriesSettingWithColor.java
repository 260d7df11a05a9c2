package com.zalvevio.api.clc.datatypes.graph.composite;

import java.awt.Color;

/**
 * Interface which {@link CompositePlotSeriesSetting}s that allow setting the color should implement.
 */
public interface SeriesSettingWithColor {
	/**
	 * Null marks an unset color, so implementations can test for it by reference.
	 */
	public static final Color UNSET_COLOR = null;
	
	/**
	 * Gets whether the color is set.
	 * @return whether the color is set
	 */
	boolean isColorSet();
	
	/**
	 * Gets the color set in this series setting. If {@link #isColorSet()} returns {@code false}, 
	 * {@link #UNSET_COLOR} is returned.
	 * @return the set color, or {@link #UNSET_COLOR}
	 */
	Color getColor();
}
