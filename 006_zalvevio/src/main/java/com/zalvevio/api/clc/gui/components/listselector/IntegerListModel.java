package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;

import java.util.Arrays;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;

/**
 * A {@link ListModel} which is a subset of another one. The elements are
 * represented by indices into the other {@link ListModel}. The index mapping
 * can be sorted (not recommended unless the collection is sorted) or as-is
 * (recommended for most uses).
 * 
 */
public final class IntegerListModel<T> extends AbstractListModel<T> {

	private static final long serialVersionUID = 1L;
	/**
	 * list holds indices into base, and elements are read through base.
	 */
	private final ListModel<T> base;
	private final IntegerList list;
	private final boolean orderAsBase;

	/**
	 * Basic constructor. Underlying list for selection will be modified (permuted) by changes to this model.
	 * 
	 * @param orderAsBase
	 *            If true, the integer positions in the list parameter will be
	 *            sorted. If false, then the list will always be as-is.
	 * 
	 */
	public IntegerListModel(ListModel<T> base, IntegerList list, boolean orderAsBase) {
		this.base = base;
		this.list = list;
		this.orderAsBase = orderAsBase;
	}

	@Override
	public int getSize() {
		return list.size();
	}

	@Override
	public T getElementAt(int index) {
		return base.getElementAt(list.get(index));
	}

	public int getBaseIndex(int index) {
		return list.get(index);
	}

	/**
	 * Only as-is models can be permuted. A sorted model throws, because permuting would break its
	 * order.
	 */
	public void permute(Permutation p) {
		if (orderAsBase) {
			throw new UnsupportedOperationException();
		}
		list.permute(p);
		fireContentsChanged(this, 0, getSize() - 1);
	}

	/**
	 * Sorted mode sorts the passed array in place and needs it to be non-empty. The values are
	 * expected to be absent from the list.
	 */
	public void add(int[] newSelection) {
		int oldSize = list.size();
		if (orderAsBase) {
			Arrays.sort(newSelection);
			int min = newSelection[0];
			int max = newSelection[newSelection.length - 1];
			if (max - min + 1 == newSelection.length) {
				// consecutive integers were added
				int index = ~Arrays.binarySearch((int[]) list.toArray(), newSelection[0]);
				list.addAll(index, IntegerCollections.immutableListWrapping(newSelection));
				fireIntervalAdded(this, index, index + newSelection.length - 1);
			} else {
				// non-consecutive integers were added - sort the list and
				// reporting a contents change is the only feasible way
				list.addAll(IntegerCollections.immutableListWrapping(newSelection));
				list.sort();
				fireContentsChanged(this, list.indexOf(min), list.indexOf(max));
			}
		} else {
			// As-is mode appends at the end in the given order.
			list.addAll(IntegerCollections.immutableListWrapping(newSelection));
			fireIntervalAdded(this, oldSize, getSize() - 1);
		}
	}

	/**
	 * start and end are half-open. The event uses the inclusive end, end - 1.
	 */
	public void remove(int start, int end) {
		list.subList(start, end).clear();
		fireIntervalRemoved(this, start, end - 1);
	}

	/**
	 * Fires no event; callers follow it with fireAllChanged. The IntegerList passed to the
	 * constructor is modified in place.
	 */
	public void replaceBy(IntegerList newList) {
		list.clear();
		list.addAll(newList);
	}

	/**
	 * For an empty list the range is 0 to -1.
	 */
	public void fireAllChanged() {
		super.fireContentsChanged(this, 0, getSize() - 1);
	}
}
