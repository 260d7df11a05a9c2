/*
 * Presents a subset of a base list model as a list model of its own by holding base indices, so
 * each row maps to a base element through one lookup. With orderAsBase the indices are kept sorted
 * as in the base and permute is refused. Otherwise added indices are appended and the order may be
 * permuted. Mutating methods fire the matching list events, except replaceBy, which leaves
 * notification to fireAllChanged.
 */
package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;

import java.util.Arrays;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;

public final class IntegerListModel<T> extends AbstractListModel<T> {
	
	/**
	 * Serial identifier
	 */
	private static final long serialVersionUID = 1L;
	
	
	public IntegerListModel(final ListModel<T>    base, 
							final IntegerList list,
							final boolean     orderAsBase) {
		this.base      = base;
		this.list      = list;
		this.orderAsBase = orderAsBase;
	}
	
	
	
	public int getSize() {
		return this.list.size();
	}
	
	public T getElementAt(int index) {
		return this.base.getElementAt(this.list.get(index));
	}
	
	public int getBaseIndex(int index) {
		return this.list.get(index);
	}
	
	
	
	public void permute(final Permutation permutation) {
		
		// Pre-condition
		if (this.orderAsBase)  throw new UnsupportedOperationException();
		
		this.list.permute(permutation);
		
		this.fireContentsChanged(this, 0, this.getSize() - 1);
	}
	
	
	public void add(final int[] removedIndices) {
		
		final int n = this.list.size();
		
		if (this.orderAsBase) {
			
			// Sorts the caller's array in place.
			Arrays.sort(removedIndices);
			
			final int firstIndex = removedIndices[0], 
			           lastIndex = removedIndices[removedIndices.length - 1];
			
			// A contiguous run is inserted as one block at the binary-search insertion point. For
			// example, list [0,1,5] with indices [2,3,4] inserts at position 2 and fires one added
			// interval.
			if (lastIndex - firstIndex + 1 == removedIndices.length) {
				
				// - Contiguous list
				// - That, if added, would be sorted as in the base list
				// - Represented by interval [firstIndex, lastIndex] in base list
				final int targetIndex = ~Arrays.binarySearch((int[]) this.list.toArray(), removedIndices[0]);
				
				this.list.addAll(targetIndex, IntegerCollections.immutableListWrapping(removedIndices));
				
				this.fireIntervalAdded(this, targetIndex, targetIndex + removedIndices.length - 1);
				
			} else {
				
				// Non-contiguous index list
				
				this.list.addAll(IntegerCollections.immutableListWrapping(removedIndices));
				// Scattered indices are appended and the list is re-sorted. The change is reported
				// from the new position of the first added index to that of the last.
				this.list.sort();
				
				this.fireContentsChanged(this, this.list.indexOf(firstIndex), this.list.indexOf(lastIndex));
				
			}
			
		} else {
			
			this.list.addAll(IntegerCollections.immutableListWrapping(removedIndices));
			
			this.fireIntervalAdded(this, n, this.getSize() - 1);
			
		}
		
	}
	
	
	/**
	 * Removes [fromIndex, toIndex) through a sublist view and reports it as the inclusive interval
	 * ending at toIndex - 1.
	 */
	public void remove(int fromIndex, int toIndex) {
		
		this.list.subList(fromIndex, toIndex).clear();
		
		this.fireIntervalRemoved(this, fromIndex, toIndex - 1);
		
	}
	
	
	public void replaceBy(final IntegerList list) {
		this.list.clear();
		this.list.addAll(list);
	}
	
	public void fireAllChanged() {
		super.fireContentsChanged(this, 0, this.getSize() - 1);
	}
	
	private final ListModel<T>    base;
	
	private final IntegerList     list;
	
	private final boolean        orderAsBase;
	
}
