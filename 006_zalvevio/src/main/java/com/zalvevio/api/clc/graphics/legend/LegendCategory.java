/*
 * Defines a legend category with a display caption and a separate key, plus static helpers that
 * map a collection to its captions or keys in iteration order.
 */
package com.zalvevio.api.clc.graphics.legend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface LegendCategory {

	public String getCaption();
	public String getKey();
	
	public static List<String> getCaptions(Collection<? extends LegendCategory> categories) {
		List<String> result = new ArrayList<String>(categories.size());
		for (LegendCategory category : categories) {
			result.add(category.getCaption());
		}
		return result;
	}

	/**
	 * Keys, not captions, are what DefaultLegendDisplayModel indexes its settings by.
	 */
	public static List<String> getKeys(Collection<? extends LegendCategory> categories) {
		List<String> result = new ArrayList<String>(categories.size());
		for (LegendCategory category : categories) {
			result.add(category.getKey());
		}
		return result;
	}
	
}
