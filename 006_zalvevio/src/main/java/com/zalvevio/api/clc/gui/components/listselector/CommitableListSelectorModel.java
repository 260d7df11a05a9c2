package com.zalvevio.api.clc.gui.components.listselector;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.ListModel;

/**
 * An {@link AbstractListSelectorModel}, which does not immediately modify the
 * backing {@link ListSelectorModel}, but keeps a memory copy of the members,
 * which can be committed if desired. This allows an easy "rollback" if the
 * using code determines the changes are to be cancelled.
 * 
 */
public class CommitableListSelectorModel<T> extends DefaultListSelectorModel<T> {

	private final ListSelectorModel<T> delegate;

	/**
	 * Constructs the memory copy and initializes it with the members of the
	 * delegate.
	 */
	public CommitableListSelectorModel(ListSelectorModel<T> delegate) {
		// Both lists are copied by value, so edits here leave the delegate untouched until
		// commit(). The selection keeps the delegate's selected order.
		super(getMembers(delegate.getAvailableItems()));
		setSelection(getMembers(delegate.getSelectedItems()));
		this.delegate = delegate;
	}

	/**
	 * Sets the selected members of the delegate to the selected members of this
	 * list selector model.
	 */
	public void commit() {
		// The delegate receives values, not indices, so it matches them against its own available
		// items.
		Collection<? extends T> newMembers = getMembers(getSelectedItems());
		delegate.setSelection(newMembers);
	}

	/**
	 * Snapshot of elements 0 to size-1 in model order. An empty model gives an empty collection.
	 */
	private static <T> Collection<? extends T> getMembers(ListModel<T> listModel) {
		int count = listModel.getSize();
		Collection<T> result = new ArrayList<T>(count);
		for (int i = 0; i < count; i++) {
			result.add(listModel.getElementAt(i));
		}
		return result;
	}
}
