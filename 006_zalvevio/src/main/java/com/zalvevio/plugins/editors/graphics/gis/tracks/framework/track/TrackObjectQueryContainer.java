/*
 * Indexes objects by every integer position in their inclusive range, so a lookup at one position
 * returns every object covering it, in insertion order.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackObjectQueryContainer<T> {

	private Map<Integer, List<T>> data = new HashMap<Integer, List<T>>();

	public void addObject(T object, int rangeStart, int rangeEnd) {
		// Both ends are inclusive: a range of 10..12 stores the object under 10, 11 and 12.
		for (int i = rangeStart; i <= rangeEnd; i++) {
			List<T> list = data.get(i);
			if (list == null) {
				list = new ArrayList<T>();
				data.put(i, list);
			}
			list.add(object);
		}
	}

	public List<T> getOverlappingObjects(int value) {
		List<T> list = data.get(value);
		if (list == null) {
			return Collections.emptyList();
		}
		return list;
	}

	public void clear() {
		data.clear();
	}
}
