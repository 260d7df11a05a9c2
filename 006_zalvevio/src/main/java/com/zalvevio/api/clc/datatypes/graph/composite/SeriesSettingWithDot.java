package com.zalvevio.api.clc.datatypes.graph.composite;

import com.zalvevio.api.clc.editors.graph.DotType;

/**
 * Interface which {@link CompositePlotSeriesSetting}s that allow setting the dot type should implement.
 */
public interface SeriesSettingWithDot {
	/**
	 * Null marks an unset dot type; the line and scatter settings test it with != in isDotTypeSet.
	 */
	public static final DotType UNSET_DOT_TYPE = null;
	
	/**
	 * Gets whether the dot type is set.
	 * @return whether the dot type is set
	 */
	boolean isDotTypeSet();
	
	/**
	 * Gets the dot type set in this series setting. If {@link #isDotTypeSet()} returns {@code false}, 
	 * {@link #UNSET_DOT_TYPE} is returned.
	 * @return the set dot type, or {@link #UNSET_DOT_TYPE}
	 */
	DotType getDotType();
}
