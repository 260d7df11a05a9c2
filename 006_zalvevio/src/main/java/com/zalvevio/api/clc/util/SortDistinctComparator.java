/*
 * Merges several ordered lists into one sorted set without duplicates, ordering each pair of
 * elements by the positions the lists give them and falling back to natural order.
 */
package com.zalvevio.api.clc.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.collections.api.map.primitive.ObjectIntMap;
import org.eclipse.collections.impl.map.mutable.primitive.ObjectIntHashMap;

public class SortDistinctComparator<T extends Comparable<T>> implements Comparator<T> {

	private final List<List<T>> lists;

	/**
	 * One map per list, from element to its index; an element repeated within a list keeps its
	 * last index.
	 */
	private List<ObjectIntMap<T>> listPositions;

	public SortDistinctComparator(List<List<T>> lists) {
		this.lists = lists;

		this.listPositions = new ArrayList<>(lists.size());
		for (int i = 0; i < lists.size(); i++) {
			List<T> list = lists.get(i);
			ObjectIntHashMap<T> listPosition = new ObjectIntHashMap(list.size());
			for (int j = 0; j < list.size(); j++) {
				listPosition.put(list.get(j), j);
			}
			this.listPositions.add(listPosition);
		}
	}

	public static <T extends Comparable<T>> Collection<T> distinctSorted(List<List<T>> lists) {
		return new SortDistinctComparator<>(lists).distinctSorted();
	}

	public Collection<T> distinctSorted() {
		Collection<T> sorted = lists.stream().flatMap(x->x.stream()).distinct().collect(Collectors.toCollection(()->new TreeSet<T>(this::compare)));
		return sorted;
	}

	@Override
	public int compare(T a, T b) {
		Set<Integer> order = new HashSet<>();
		for (ObjectIntMap<T> listPosition : this.listPositions) {
			int aIndex = listPosition.getIfAbsent(a, -1);
			int bIndex = listPosition.getIfAbsent(b, -1);
			if (aIndex >= 0 && bIndex >= 0) {
				order.add(Integer.compare(aIndex, bIndex));
			}
		}
		// A single sign means every list holding both elements agrees on their order. For lists
		// [b, a] and [a, c], compare(b, a) sees only index 0 versus 1 and returns -1, while
		// compare(b, c) finds no list with both, so natural order decides, giving b, a, c.
		if (order.size() == 1) {
			return order.iterator().next();
		} else {
			return a.compareTo(b);
		}
	}

}
