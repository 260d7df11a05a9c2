/*
 * Keeps per-category legend settings (corner position, visibility and column count) in three maps
 * keyed by the category's key string, falling back to defaults when a key has no entry. The maps
 * can be written to a State under fixed names and merged back from it, and reset clears them
 * without touching the visibility default.
 */
package com.zalvevio.api.clc.graphics.legend;

import com.zalvevio.api.base.util.State;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DefaultLegendDisplayModel implements LegendDisplayModel {

	public static final int DEFAULT_COLUMNS = 1;
	
	private static final String CORNERS = "corners";
	private static final String VISIBLE = "visible";
	private static final String COLUMNS = "columns";

	private final Map<String, Point2D.Float> categoryKeyToCorners = new HashMap<String, Point2D.Float>();
	private final Map<String, Boolean> categoryKeyToVisible = new HashMap<String, Boolean>();
	private final Map<String, Integer> categoryKeyToColumns = new HashMap<String, Integer>();
	
	private boolean visibleByDefault = true;
	
	public DefaultLegendDisplayModel() {
	}

	@Override
	public void setLegendCorner(LegendCategory category, Point2D.Float at) {
		categoryKeyToCorners.put(category.getKey(), at);		
	}
	
	@Override
	public Point2D.Float getLegendCorner(LegendCategory category) {
		// Returns null for a category whose corner was never set.
		return categoryKeyToCorners.get(category.getKey());
	}

	@Override
	public void showLegendCorner(LegendCategory category, boolean visible) {
		categoryKeyToVisible.put(category.getKey(), visible);
	}

	@Override
	public boolean isLegendCornerVisible(LegendCategory category) {
		// An explicit per-category setting wins; otherwise visibleByDefault applies, which starts
		// as true.
		Boolean visible = categoryKeyToVisible.get(category.getKey());
		if (visible != null) {
			return visible;
		}
		return visibleByDefault;
	}

	@Override
	public int getLegendColumns(LegendCategory category) {
		// A category never given a count gets DEFAULT_COLUMNS, which is 1.
		Integer columns = categoryKeyToColumns.get(category.getKey());
		if (columns != null) {
			return columns;
		} else {
			return DEFAULT_COLUMNS;
		}
	}

	@Override
	public void setLegendColumns(LegendCategory category, int columns) {
		categoryKeyToColumns.put(category.getKey(), columns);
	}
	
	public void setVisibleByDefault(boolean visibleByDefault) {
		this.visibleByDefault = visibleByDefault;
	}
	
	public void reset() {
		categoryKeyToCorners.clear();
		categoryKeyToVisible.clear();
		categoryKeyToColumns.clear();
	}

	public void saveToState(State state) {
		state.put(CORNERS, categoryKeyToCorners);
		state.put(VISIBLE, categoryKeyToVisible);
		state.put(COLUMNS, categoryKeyToColumns);
	}

	/**
	 * Merges stored entries into the current maps rather than replacing them, so keys absent from
	 * the state keep their present values; call reset first for an exact restore.
	 */
	public void loadFromState(State state) {
		loadFromState(state, CORNERS, categoryKeyToCorners);
		loadFromState(state, VISIBLE, categoryKeyToVisible);
		loadFromState(state, COLUMNS, categoryKeyToColumns);
	}

	private static <V extends Serializable> void loadFromState(State state, String key, Map<String, V> map) {
		Map<String, V> byState = state.get(key, Map.class);
		// A missing entry leaves the map unchanged.
		if (byState != null) {
			map.putAll(byState);
		}
	}

}
