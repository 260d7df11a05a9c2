/*
 * Contract for placing labels: callers add LabelInfo items, then doLayout or the getters give each
 * label's drawn position, its horizontal span and the vertical range used.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.layout;

import java.util.List;

public interface LabelLayouter {
	
	void add(LabelInfo labelInfo);
	
	void clear();
	
	void doLayout();
	
	List<LabelDrawingInfo> getDrawingInfo();
	List<LabelDrawingInfo> getDrawingInfo(double startX, double endX);
	
	double getMinY();
	double getMaxY();
	
	interface LabelDrawingInfo {
		
		LabelInfo getLabelInfo();
		
		double getDestinationX();
		double getDestinationY();

		double getMinX();
		double getMaxX();
	}

}
