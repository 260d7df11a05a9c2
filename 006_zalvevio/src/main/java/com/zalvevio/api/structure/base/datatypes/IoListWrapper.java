/*
 * Wraps a DefaultIoList and caches the items it hands out in two maps, row to item and item to
 * row, through weak references so items nobody holds can be garbage-collected. get fills the cache
 * on a miss. Entries for collected items are pruned lazily when a later cache insertion finds the
 * reference queue non-empty. remove shifts every cached row and every live ExternalReference past
 * the deleted rows, tells listeners which external references lost their row, rebuilds both maps,
 * and only then deletes from the list.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.structure.base.datatypes.events.EventListener;
import com.zalvevio.api.structure.base.datatypes.events.EventManager;
import com.zalvevio.api.structure.base.utils.Logger;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

class IoListWrapper<T> { // Package private

	private final DefaultIoList<T> items;
	
	private Map<Integer, WeakItemReference<T>> rowToItemMap = new HashMap<Integer, WeakItemReference<T>>();
	private Map<T, Integer> itemToRowMap = new WeakHashMap<T, Integer>();
	private ReferenceQueue<T> referenceQueue = new ReferenceQueue<T>();
	private List<WeakReference<ExternalReference<T>>> externalReferences = new ArrayList<WeakReference<ExternalReference<T>>>();
	private EventManager<ExternalReferencesDeadEvent<T>> eventManager = new EventManager<ExternalReferencesDeadEvent<T>>();
	/**
	 * Set when an item is first cached and never reset; safeToUseIoList reports it.
	 */
	private boolean hasMappedItem;
	/**
	 * Collected ExternalReferences arrive here, and createReference only uses the queue as a
	 * signal to prune.
	 */
	private ReferenceQueue<ExternalReference<T>> externalReferenceQueue = new ReferenceQueue<ExternalReference<T>>();

	public IoListWrapper(DefaultIoList<T> items) {
		this.items = items;
	}

	public synchronized void addExternalReferencesListener(EventListener<? super ExternalReferencesDeadEvent<T>> evl) {
		this.eventManager.addListener(evl);
	}

	/**
	 * On a miss or a cleared reference, loads the item from the list and caches it again.
	 */
	public synchronized T get(int row) {
		if(rowToItemMap.containsKey(row)) {
			WeakItemReference<T> ref = rowToItemMap.get(row);
			T item = ref.get();
			if(item != null) {
				return item;
			}
		}
		T t = items.get(row);
		addItemToMaps(row, t);
		return t;
	}

	public synchronized ExternalReference<T> createReference(int row) {
		ExternalReference<T> er = new ExternalReference<T>(this, row);
		externalReferences.add(new WeakReference<ExternalReference<T>>(er, externalReferenceQueue));
		// A queued entry means some external reference was collected, so the queue is drained and
		// the list is scanned for cleared entries.
		if(externalReferenceQueue.poll() != null) {
			while(externalReferenceQueue.poll() != null) { // Empty the queue
				;
			}
			
			// Prune
			int countBefore = externalReferences.size();
			for(Iterator<WeakReference<ExternalReference<T>>> i = externalReferences.iterator(); i.hasNext(); ) {
				WeakReference<ExternalReference<T>> ref = i.next();
				if(ref.get() == null)
					i.remove();
			}
			Logger.clcInfo(String.format("IoListWrapper: Pruned external references. Before: %s, After: %s",
				countBefore, externalReferences.size()));
		}
		return er;
	}

	private void addItemToMaps(int row, T t) {
		hasMappedItem = true;
		rowToItemMap.put(row, new WeakItemReference<T>(row, t, referenceQueue));
		this.itemToRowMap.put(t, row);
		// Pruning runs only when an insertion finds a collected item queued.
		final Reference<? extends T> poll = referenceQueue.poll();
		if(poll != null) {
			Logger.dev(String.format("Before pruning: %s (%s) items", rowToItemMap.size(), itemToRowMap.size()));
			prune(poll);
			Logger.dev(String.format("After pruning: %s (%s) items", rowToItemMap.size(), itemToRowMap.size()));
		}
	}
	
	public synchronized void update(T t) {
		if(!itemToRowMap.containsKey(t))
			throw new IllegalArgumentException("Trying to update an element we do not know");
		// Writes the item back to its cached row, and throws IllegalArgumentException for an item
		// not in the map.
		int row = itemToRowMap.get(t);
		items.set(row, t);
	}

	public synchronized int getRow(T t) {
		if(!itemToRowMap.containsKey(t))
			throw new IllegalArgumentException("Asking for unknown element");
		int row = itemToRowMap.get(t);
		return row;
	}

	@SuppressWarnings("unchecked") // Cannot check, as superclass is unchecked 
	private void prune(Reference<? extends T> firstPolledItem) {
		// Only WeakItemReference objects are registered with referenceQueue, so the cast holds.
		// The map entry is dropped by the row that the reference carries.
		for (Reference<? extends T> poll = firstPolledItem; poll != null; poll = referenceQueue.poll()) {
			WeakItemReference<T> reference = (WeakItemReference<T>)poll;
			rowToItemMap.remove(reference.getRow());
		}
	}

	public synchronized void remove(int[] indices) {
		// Sorts the caller's array in place. getNewIndex and the backward deletion loop below both
		// need ascending order.
		Arrays.sort(indices); // Sort indices in increasing order

		Logger.dev("Removing items. Size before: "+rowToItemMap.size());
		List<WeakItemReference<T>> references = new ArrayList<WeakItemReference<T>>(rowToItemMap.values());
		for(WeakItemReference<T> ref : references) {
			ref.updateIndex(indices);
		}
		
		List<ExternalReference<T>> deadExternalReferences = new ArrayList<ExternalReference<T>>();
		for(WeakReference<ExternalReference<T>> er : externalReferences) {
			ExternalReference<T> externalReference = er.get();
			if(externalReference != null) {
				externalReference.updateIndex(indices);
				if(externalReference.isDead()) {
					deadExternalReferences.add(externalReference);
				}
			}
		}
		Logger.dev("Sending signal about dead references:"+deadExternalReferences.size());
		// Emitted on every call, even with an empty list, and before the items leave the list.
		this.eventManager.emit(new ExternalReferencesDeadEvent<T>(deadExternalReferences));
		
		// Row keys changed, so both maps are rebuilt from the shifted references, skipping
		// collected items.
		rowToItemMap.clear();
		itemToRowMap.clear(); 
		for(WeakItemReference<T> r : references) {
			int row = r.getRow();
			T t = r.get();
			if(t != null) {
				rowToItemMap.put(row, new WeakItemReference<T>(row, t, referenceQueue));
				itemToRowMap.put(t, row);
			}
		}
		
		// Deleting from highest to lowest keeps the remaining indices valid. With {2,5}, removing
		// 2 first would move the item at 5 to 4.
		for(int i = indices.length-1; i >= 0; i--) { // Remember to iterate backwards.
			items.remove(indices[i]);
		}
		Logger.dev("Removing items. Size after: "+rowToItemMap.size());
	}
	
	public synchronized int size() {
		return items.size();
	}

	public synchronized void addAll(List<T> items, boolean mapItems) {
		for(T t : items) {
			add(t, mapItems);
		}
	}

	public synchronized void add(T t, boolean mapItem) {
		if(mapItem) {
			// The item is mapped to the list size before the add, which is the index it is about
			// to take.
			addItemToMaps(items.size(), t);
 		}
		items.add(t);
	}

	public synchronized void set(int row, T t) {
		items.set(row, t);
	}

	public synchronized List<LazyReference<?>> getLazyChildren() {
		return items.getLazyChildren();
	}
	
	public synchronized void setLazyReferenceParent(LazyReference<?> lazyReferenceParent) {
		items.setLazyReferenceParent(lazyReferenceParent);
	}

	public DefaultIoList<T> getDefaultIoList() {
		return items;
	}

	private static class WeakItemReference<T> extends WeakReference<T> {

		private int row;

		public WeakItemReference(int row, T referent, ReferenceQueue<T> q) {
			super(referent, q);
			this.row = row;
		}

		int getRow() {
			return row;
		}

		public boolean updateIndex(int[] deletedSortedRowIndices) {
			this.row = getNewIndex(row, deletedSortedRowIndices);
			return row == -1;
		}
	}

	/**
	 * Counts deleted indices below the row until one equals it (deleted, -1) or exceeds it (stop,
	 * as the array is ascending). Example: row 7 with deletions {2,4,9} has two below it, so it
	 * becomes 5.
	 */
	static int getNewIndex(int row, int[] deletedSortedRowIndices) {
		int itemsDeletedBeforeThis = 0;
		for(int i = 0; i < deletedSortedRowIndices.length; i++) {
			if(deletedSortedRowIndices[i] < row) {
				itemsDeletedBeforeThis+=1;
			} else if(deletedSortedRowIndices[i] == row)
				return -1; // Flag for removal
			else
				break;
		}
		int newRow = row-itemsDeletedBeforeThis;
		return newRow;
	}

	public boolean safeToUseIoList() {
		return !hasMappedItem;
	}

}
