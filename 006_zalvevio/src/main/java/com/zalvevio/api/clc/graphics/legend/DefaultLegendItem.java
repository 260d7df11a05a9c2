/*
 * Wraps a single string as a legend item whose caption is that text, with static helpers to build
 * items from strings and to read the string back from instances of this class.
 */
package com.zalvevio.api.clc.graphics.legend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultLegendItem implements LegendItem {

	private final String string;

	public DefaultLegendItem(String string) {
		this.string = string;
	}

	@Override
	public String getCaption() {
		return string;
	}

	public String asString() {
		return string;
	}

	/**
	 * Any other LegendItem implementation, and null, fails the instanceof check and raises
	 * IllegalArgumentException.
	 */
	public static String asString(LegendItem item) {
		if (item instanceof DefaultLegendItem) {
			return ((DefaultLegendItem) item).asString();
		}
		throw new IllegalArgumentException("Unexpected item: " + item);
	}

	public static DefaultLegendItem fromString(String string) {
		return new DefaultLegendItem(string);
	}

	public static List<DefaultLegendItem> fromStrings(Collection<String> strings) {
		List<DefaultLegendItem> result = new ArrayList<DefaultLegendItem>(strings.size());
		for (String string : strings) {
			result.add(new DefaultLegendItem(string));
		}
		return result;
	}

}
