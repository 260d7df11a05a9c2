/*
 * Records which section element and column each plot series index stands for, in a hash map keyed
 * by series index, and answers lookups on it. Recording the same series index twice keeps only the
 * last pair, and looking up an unrecorded index throws IllegalArgumentException instead of
 * returning a default.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.base.math.misc.DoubleInt;

import java.util.HashMap;
import java.util.Map;

/**
 * A mapping from plot series index to section element and column index. 
 */
public class PlotSeriesMapping {
	
	private final Map<Integer, DoubleInt> plotSeriesIndexToElementAndColumnIndex;
	
	public PlotSeriesMapping() {
		plotSeriesIndexToElementAndColumnIndex = new HashMap<Integer, DoubleInt>();
	}
	
	public void recordPlotSeriesMaps(
			int plotSeriesIndex,
			int elementIndex,
			int columnIndex) {
		// The pair stores the element index as n1 and the column index as n2, which is how the
		// getters below read it back.
		plotSeriesIndexToElementAndColumnIndex.put(plotSeriesIndex, DoubleInt.with(elementIndex, columnIndex));
	}
	
	public boolean isAnyMapping() {
		return ! plotSeriesIndexToElementAndColumnIndex.isEmpty();
	}
	
	public boolean isMapping(int plotSeriesIndex) {
		return plotSeriesIndexToElementAndColumnIndex.containsKey(plotSeriesIndex);
	}
	
	public int getElementIndex(int plotSeriesIndex) {
		return getPairOrFail(plotSeriesIndex).n1;
	}
	
	public int getColumnIndex(int plotSeriesIndex) {
		return getPairOrFail(plotSeriesIndex).n2;
	}
	
	private DoubleInt getPairOrFail(int plotSeriesIndex) {
		DoubleInt pair = plotSeriesIndexToElementAndColumnIndex.get(plotSeriesIndex);
		if (pair == null) {
			throw new IllegalArgumentException("Plot series " + plotSeriesIndex + " does not map to element and column");
		}
		return pair;
	}

}
