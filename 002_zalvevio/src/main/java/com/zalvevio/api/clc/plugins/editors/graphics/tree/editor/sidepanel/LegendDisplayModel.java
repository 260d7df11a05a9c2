package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import java.awt.geom.Point2D;

/**
 * Handles position, columns and visibility of legends in the Tree editor. 
 */
public interface LegendDisplayModel {
	/**
	 * Every method takes a String key, named upperRightCorner, that selects which legend's
	 * visibility, position or columns are meant.
	 */
	void showLegendCorner(String upperRightCorner, boolean show);

	void setLegendCorner(String upperRightCorner, Point2D.Float corner);

	boolean isLegendCornerVisible(String upperRightCorner);

	Point2D.Float getLegendCorner(String upperRightCorner);

	int getLegendColumns(String upperRightCorner);

	void setLegendColumns(String upperRightCorner, int columns);
}
