/*
 * Keeps entries sorted by ascending priority number as they are added, so getList gives the lowest
 * numbers first.
 */
package com.zalvevio.api.clc.pipeline.internal.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PriorityRegistry<T> {
	public class Entry {
		private int priority;
		private T entry;


		public Entry(int priority, T entry) {
			this.priority = priority;
			this.entry = entry;
		}

		public int getPriority() { return priority; }
		public T getEntry() { return entry; }
	}
	private List<Entry> entryList = new ArrayList<Entry>();

	public void add(int priority, T entry) {
		entryList.add(new Entry(priority, entry));
		// Collections.sort is stable, so entries with equal priorities keep their insertion order.
		// Adding (5,A), (1,B) and (5,C) gives B, A, C.
		Collections.sort(entryList, new Comparator<Entry>() {
			@Override
			public int compare(Entry arg1, Entry arg2) {
				if (arg1.getPriority() == arg2.getPriority())
					return 0;
				return arg1.getPriority() < arg2.getPriority() ? -1 : 1;
			}
		});
	}

	public List<Entry> getList() {
		// A read-only view of the live list, so entries added later show through it.
		return Collections.unmodifiableList(entryList);
	}
}
