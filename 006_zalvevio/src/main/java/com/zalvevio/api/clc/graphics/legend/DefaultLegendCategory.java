/*
 * Wraps a single string as a legend category whose caption and key are the same text, with static
 * helpers converting between strings and categories; the category-to-string direction accepts only
 * instances of this class.
 */
package com.zalvevio.api.clc.graphics.legend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultLegendCategory implements LegendCategory {

	private final String string;

	public DefaultLegendCategory(String string) {
		this.string = string;
	}

	@Override
	public String getCaption() {
		return string;
	}

	/**
	 * Key and caption are the same string, so two categories built from equal text share their
	 * settings in a key-based display model.
	 */
	@Override
	public String getKey() {
		return string;
	}
	
	public String asString() {
		return string;
	}

	public static String asString(LegendCategory category) {
		if (category instanceof DefaultLegendCategory) {
			return ((DefaultLegendCategory) category).asString();
		}
		throw new IllegalArgumentException("Unexpected category: " + category);
	}

	/**
	 * Throws on the first category of any other type, so no partial list is returned; an empty
	 * collection yields an empty list.
	 */
	public static List<String> asStrings(Collection<? extends LegendCategory> categories) {
		List<String> result = new ArrayList<String>(categories.size());
		for (LegendCategory category : categories) {
			if (category instanceof DefaultLegendCategory) {
				result.add(asString(category));
			} else {
				throw new IllegalArgumentException("Unexpected category: " + category);
			}
		}
		return result;
	}
	
	public static DefaultLegendCategory fromString(String string) {
		return new DefaultLegendCategory(string);
	}

	public static List<DefaultLegendCategory> fromStrings(Collection<String> strings) {
		List<DefaultLegendCategory> result = new ArrayList<DefaultLegendCategory>(strings.size());
		for (String string : strings) {
			result.add(new DefaultLegendCategory(string));
		}
		return result;
	}
	
}
