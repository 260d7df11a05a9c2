/*
 * Holds the item list behind both selector lists. replaceBy swaps contents in place without
 * notifying anyone, so callers follow it with fireAllChanged to announce the whole range.
 */
package com.zalvevio.api.clc.gui.components.listselector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * List model backed by an array list.
 * 
 * @param <T> the item type
 */
public final class ArrayListModel<T> extends AbstractListModel<T> {

	/**
	 * Serial identifier
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Copies the given items, so later changes to that collection do not reach this model.
	 */
	ArrayListModel(final Collection<? extends T> items) {
		this.list = new ArrayList<T>(items);
	}
	
	public int getSize() {
		return this.list.size();
	}
	
	public T getElementAt(int index) {
		return this.list.get(index);
	}
	
	public void replaceBy(Collection<? extends T> items) {
		this.list.clear();
		this.list.addAll(items);
	}
	
	public void fireAllChanged() {
		fireContentsChanged(this, 0, this.getSize() - 1);
	}
	
	private final List<T> list;
	
}
