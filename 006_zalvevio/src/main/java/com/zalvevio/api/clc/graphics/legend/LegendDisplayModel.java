/*
 * Declares per-category legend display settings (corner visibility, corner position and column
 * count), each as a setter and getter pair keyed by a LegendCategory.
 */
package com.zalvevio.api.clc.graphics.legend;

import java.awt.geom.Point2D;

public interface LegendDisplayModel {

	public void showLegendCorner(LegendCategory category, boolean visible);
	public void setLegendCorner(LegendCategory category, Point2D.Float corner);

	public boolean isLegendCornerVisible(LegendCategory category);
	public Point2D.Float getLegendCorner(LegendCategory category);
	
	public int getLegendColumns(LegendCategory category);
	public void setLegendColumns(LegendCategory category, int columns);

}
