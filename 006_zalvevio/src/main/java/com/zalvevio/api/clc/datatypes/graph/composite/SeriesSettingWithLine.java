package com.zalvevio.api.clc.datatypes.graph.composite;

import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;

/**
 * Interface which {@link CompositePlotSeriesSetting}s that allow setting a line should implement.
 */
public interface SeriesSettingWithLine {
	/**
	 * Both markers are null, so an unset line type or width is stored as null and the isSet
	 * methods reduce to null checks.
	 */
	public static final LineType UNSET_LINE_TYPE = null;
	public static final LineWidth UNSET_LINE_WIDTH = null;
	
	/**
	 * Gets whether the line type is set.
	 * @return whether the line type is set
	 */
	boolean isLineTypeSet();
	
	/**
	 * Gets the line type set in this series setting. If {@link #isLineTypeSet()} returns {@code false},
	 * {@link #UNSET_LINE_TYPE} is returned.
	 * @return the set line type, or {@link #UNSET_LINE_TYPE}
	 */
	LineType getLineType();
	
	/**
	 * Gets whether the line width is set.
	 * @return whether the line width is set
	 */
	boolean isLineWidthSet();
	
	/**
	 * Gets the line width set in this series setting. If {@link #isLineWidthSet()} returns {@code false}, 
	 * {@link #UNSET_LINE_WIDTH} is returned.
	 * @return the set line width, or {@link #UNSET_LINE_WIDTH}
	 */
	LineWidth getLineWidth();
}
