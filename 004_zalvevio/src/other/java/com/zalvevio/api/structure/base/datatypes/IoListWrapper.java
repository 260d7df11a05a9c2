/*
 * Wraps a DefaultIoList so that rows and items can be looked up in both directions without keeping
 * the items alive. get() fetches an item from the list and records it weakly against its row; a
 * second get() for the same row returns the same object while it is still reachable. Collected
 * items are noticed through a reference queue and their rows are dropped on the next mapping.
 * remove() shifts the recorded rows and the weakly held external references past the removed rows,
 * announces external references whose row was removed, rebuilds both maps and only then deletes
 * the rows from the list.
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

class IoListWrapper<T> {

	
	/**
	 * Row to weakly held item. When an item is collected, its entry stays until prune() sees its
	 * reference on referenceQueue.
	 */
	private Map<Integer, WeakItemReference<T>> rowToItemMap = new HashMap<Integer, WeakItemReference<T>>();
	
	/**
	 * When items are needed, we store them here so that we can return the same item twice (as a convenience).
	 * As soon as the item is GCed, it will disappear from this map.
	 */
	private Map<T, Integer> itemToRowMap = new WeakHashMap<T, Integer>();
	
	
	/**
	 * Every WeakItemReference is registered here, so only those references ever appear on this
	 * queue.
	 */
	private ReferenceQueue<T> referenceQueue = new ReferenceQueue<T>();
	
	private final DefaultIoList<T> items;

	/**
	 * Held weakly so the wrapper does not keep callers' references alive; cleared entries are
	 * removed in createReference().
	 */
	private List<WeakReference<ExternalReference<T>>> externalReferences = new ArrayList<WeakReference<ExternalReference<T>>>();
	
	
	private EventManager<ExternalReferencesDeadEvent<T>> eventManager = new EventManager<ExternalReferencesDeadEvent<T>>();
	
	/**
	 * Set on the first mapping and never reset.
	 */
	private boolean hasMappedItem;

	private ReferenceQueue<ExternalReference<T>> externalReferenceQueue = new ReferenceQueue<ExternalReference<T>>();
	

	
	public IoListWrapper(DefaultIoList<T> items) {
		this.items = items;
	}


	


	public synchronized void addExternalReferencesListener(EventListener<? super ExternalReferencesDeadEvent<T>> listener) { 
		this.eventManager.addListener(listener);
	}

	/**
	 * A row with no entry, or whose item has been collected, is read again from the list and
	 * mapped afresh.
	 */
	public synchronized T get(int row) {
		if (rowToItemMap.containsKey(row)) {
			WeakItemReference<T> r = rowToItemMap.get(row);
			T t = r.get();
			if (t!=null) {
				return t;
			}
		}
		T item = items.get(row);
		addItemToMaps(row, item);
		return item;
	}
	
	
	/**
	 * Create an external reference. 
	 * The wrapper only keeps it weakly, so it is collected once no one else holds it.
	 */
	public synchronized ExternalReference<T> createReference(final int row) {
		ExternalReference<T> r = new ExternalReference<T>(this, row);
		externalReferences.add(new WeakReference<ExternalReference<T>>(r, externalReferenceQueue));
		
		// Cleared references are detected by get()==null below; the queue is only a signal that
		// something was collected, and draining it stops the same collections from triggering
		// another scan.
		Reference<? extends ExternalReference<T>> removed = externalReferenceQueue.poll();
		if (removed!=null) {
			// This step keeps dead references pruned.
			while ((removed = externalReferenceQueue.poll())!=null) {}
			final int before = externalReferences.size();

			Iterator<WeakReference<ExternalReference<T>>> itr = externalReferences.iterator();
			while (itr.hasNext()) {
				WeakReference<ExternalReference<T>> externalReference = itr.next();
				if (externalReference.get()==null) {
					itr.remove();
				}
			}
			
			Logger.clcInfo(String.format("IoListWrapper: Pruned external references. Before: %s, After: %s", before, externalReferences.size()));
		}

		return r;
	}
	

	



	/**
	 * Create weak references from row to item and from item to row
	 */
	private void addItemToMaps(int row, T item) {
		hasMappedItem = true;
		// Replaces any earlier entry for the same row.
		rowToItemMap.put(row, new WeakItemReference<T>(row, item, referenceQueue));
		itemToRowMap.put(item, row);
		// Pruning happens here only, so stale rows linger until the next item is mapped.
		Reference<? extends T> removed = referenceQueue.poll();
		if (removed!=null) {
			Logger.dev(String.format("Before pruning: %s (%s) items", rowToItemMap.size(), itemToRowMap.size()));
			prune(removed);
			Logger.dev(String.format("After pruning: %s (%s) items", rowToItemMap.size(), itemToRowMap.size()));
		}
	}




	public synchronized void update(T item) {
		// Lookup goes through the WeakHashMap, so it uses the item's equals and hashCode; an item
		// that was never mapped or has been collected is rejected.
		if (itemToRowMap.containsKey(item)) {
			int row = itemToRowMap.get(item);
			items.set(row, item);
		} else {
			throw new IllegalArgumentException("Trying to update an element we do not know");
		}
	}


	public synchronized int getRow(T item) {
		if (itemToRowMap.containsKey(item)) {
			return itemToRowMap.get(item);
		} else {
			throw new IllegalArgumentException("Asking for unknown element");
		}
	}


	private void prune(Reference<? extends T> removed) {
		Reference<? extends T> current = removed;
		while (current!=null) {
			// Safe cast, because referenceQueue is only given to WeakItemReference instances.
			WeakItemReference<T> itemReference = (WeakItemReference<T>) current;
			rowToItemMap.remove(itemReference.getRow());
			current = referenceQueue.poll();
		}
	}

	/**
	 * Assumption is that the rows do not exist in the wrapper.
	 */
	public synchronized void remove(int[] rowsBeingRemoved) {
		
		// Sorted array makes operations easier
		Arrays.sort(rowsBeingRemoved);
		
		Logger.dev("Removing items. Size before: " +rowToItemMap.size());
		
		// Copied before the maps are cleared below, since the rebuild reads rows from these
		// references.
		List<WeakItemReference<T>> itemsToBeRemoved = new ArrayList<WeakItemReference<T>>(rowToItemMap.values());
		

		for (WeakItemReference<T> r : itemsToBeRemoved) {
			// Each reference now holds its row as it will be after removal, or -1 if its own row
			// is removed.
			r.updateIndex(rowsBeingRemoved);
		}
		

		
		List<ExternalReference<T>> deadReferences = new ArrayList<ExternalReference<T>>();
		for (WeakReference<ExternalReference<T>> r : externalReferences) {
			ExternalReference<T> reference = r.get();
			if (reference == null) {
				continue;
			}
			reference.updateIndex(rowsBeingRemoved);
			
			if (reference.isDead()) {
				deadReferences.add(reference);
			}
		}
		
		
		Logger.dev("Sending signal about dead references:" + deadReferences.size());
		// Emitted even when no external reference died.
		this.eventManager.emit(new ExternalReferencesDeadEvent<T>(deadReferences));

		// Both maps are rebuilt because every key row may have shifted; references whose item was
		// collected are dropped.
		rowToItemMap.clear();
		itemToRowMap.clear();
		

		for (WeakItemReference<T> r : itemsToBeRemoved) {
			// Only keep references which are OK:
			final int row = r.getRow();
			final T item = r.get();
			if (item!=null) {
				// Then keep it.
				rowToItemMap.put(row, new WeakItemReference<T>(row, item, referenceQueue));
				itemToRowMap.put(item, row);	
			}
		}
		
		
		// Removes from the highest row down, so earlier removals do not shift rows still to be
		// removed.
		for (int i=rowsBeingRemoved.length-1; i>=0;i--) {
			items.remove(rowsBeingRemoved[i]);
		}
		Logger.dev("Removing items. Size after: "+ rowToItemMap.size() );
	}






	public synchronized int size() {
		return items.size();
	}


	public synchronized void addAll(List<T> list, boolean mapItems) {
		for (T item : list) {
			this.add(item, mapItems);
		}
	}


	public synchronized void add(T item, boolean mapItem) {
		if (mapItem) {
			// Mapped before the append, so items.size() is the row the item is about to take.
			this.addItemToMaps(this.items.size(), item);	
		}
		this.items.add(item);
	}


	public synchronized void set(int row, T item) {
		items.set(row, item);
	}


	public synchronized List<LazyReference<?>> getLazyChildren() {
		return items.getLazyChildren();
	}


	public synchronized void setLazyReferenceParent(LazyReference<?> parent) {
		items.setLazyReferenceParent((LazyReference<DefaultIoList<T>>) parent);
	}


	/**
	 * Changes made directly to the returned list do not update the row maps.
	 */
	public DefaultIoList<T> getDefaultIoList() {
		return items;
	}




	/**
	 * Counts the removed rows below row and subtracts them; returns -1 if row itself is removed.
	 * Example: removed [2,5,7], row 6 gives 6-2=4, row 7 gives -1, row 1 gives 1.
	 */
	static int getNewIndex(int row, int[] rowRemoved) {
		int n = 0;
		for (int i=0;i<rowRemoved.length;i++) {
			if (rowRemoved[i]<row) {
				n++;
			} else if (rowRemoved[i]==row) {
				return -1;
			} else {
				break;
			}
		}
		return row-n;
	}


	/**
	 * True only while no item has been mapped, that is, while no row has been recorded that list
	 * changes could invalidate.
	 */
	public boolean safeToUseIoList() {
		return !hasMappedItem;
	}
	
		
	/**
	 * Weak reference that also carries its item's current row, so a queued reference can still
	 * name the row to drop.
	 */
	private static class WeakItemReference<T> extends WeakReference<T> {

		
		private int row;
		
		public WeakItemReference(int row, T referent, ReferenceQueue<T> queue) {
			super(referent, queue);
			this.row = row;
		}
		
		
		
		int getRow() {
			return row;
		}
		/**
		 * If the index is -1, this object is dead.
		 */
		public boolean updateIndex(int[] rowRemoved) {
			// Once the row is -1 it stays -1 in later calls, because getNewIndex counts no removed
			// row below -1.
			this.row = getNewIndex(this.row, rowRemoved);
			return row==-1;
		}
		
	}
	
	
}
