/*
 * Supplies the listener bookkeeping and a row-moving helper shared by list selector models. Change
 * listeners all receive one ChangeEvent whose source is this model, while bulk-change listeners
 * are told when a caller brackets several edits between beginMultipleChanges and
 * endMultipleChanges. Subclasses call move to shift a run of rows from one IntegerListModel into
 * another, and move then fires the change event.
 */
package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.base.util.ArrayTools;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractListSelectorModel<T> implements
		ListSelectorModel<T> {

	/**
	 * A single event instance is reused for every notification, since its only content is the
	 * source.
	 */
	private final ChangeEvent changeEvent = new ChangeEvent(this);
	/**
	 * Copy-on-write lists let a listener add or remove listeners while a notification loop is
	 * iterating, without a ConcurrentModificationException.
	 */
	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
	private final List<ListSelectorBulkChangeListener> bulkChangeListeners = new CopyOnWriteArrayList<ListSelectorBulkChangeListener>();

	@Override
	public final void addChangeListener(ChangeListener cl) {
		changeListeners.add(cl);
	}

	@Override
	public final void removeChangeListener(ChangeListener cl) {
		changeListeners.remove(cl);
	}

	protected final void fireChangeEvent() {
		for (ChangeListener cl : changeListeners) {
			cl.stateChanged(changeEvent);
		}
	}

	@Override
	public void addBulkChangeListener(ListSelectorBulkChangeListener listener) {
		bulkChangeListeners.add(listener);
	}

	@Override
	public void removeBulkChangeListener(ListSelectorBulkChangeListener listener) {
		bulkChangeListeners.remove(listener);
	}

	@Override
	public void beginMultipleChanges() {
		for (ListSelectorBulkChangeListener listener : bulkChangeListeners) {
			listener.onBeginMultipleChanges();
		}
	}

	@Override
	public void endMultipleChanges() {
		for (ListSelectorBulkChangeListener listener : bulkChangeListeners) {
			listener.onEndMultipleChanges();
		}
	}

	protected final void move(IntegerListModel<T> source, int start, int end,
			IntegerListModel<T> target) {
		ArrayTools.checkRangeArgs(source.getSize(), start, end);
		// An empty range changes nothing and fires no event.
		if (start == end) {
			return;
		}

		// Base indices are copied before the removal because remove shifts the source rows; for
		// start 2 and end 4 the base indices of rows 2 and 3 are captured.
		int[] newSelection = new int[end - start];
		for (int i = 0; i < newSelection.length; i++) {
			newSelection[i] = source.getBaseIndex(start + i);
		}

		source.remove(start, end);
		target.add(newSelection);
		fireChangeEvent();
	}

}
