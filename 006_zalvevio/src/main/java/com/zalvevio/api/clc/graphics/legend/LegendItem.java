/*
 * Defines a legend item by its caption alone, with a static helper collecting the captions of a
 * collection in iteration order.
 */
package com.zalvevio.api.clc.graphics.legend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface LegendItem {

	public String getCaption();
	
	public static List<String> getCaptions(Collection<? extends LegendItem> items) {
		List<String> result = new ArrayList<String>(items.size());
		for (LegendItem item : items) {
			result.add(item.getCaption());
		}
		return result;
	}
	
}
