/*
 * Collects items into a list created lazily, so size is zero until put or getList first makes one.
 */
package com.zalvevio.api.base.math.misc;

import java.util.ArrayList;
import java.util.List;

public class ListTarget<T> implements Target<T> {

	private List<T> list;

	public ListTarget() {

	}

	public ListTarget(List<T> list) {
		this.list = list;
	}

	public int size() {
		return list == null ? 0 : list.size();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Never returns null, so callers can add to the result directly.
	 */
	public List<T> getList() {
		if (list == null) {
			list = new ArrayList<T>();
		}
		return list;
	}

	public void put(T t) {
		if (list == null) {
			list = new ArrayList<T>();
		}
		list.add(t);
	}

}
