/*
 * Base for selector models. It keeps change listeners and moves a range of rows from one
 * index-backed list model to another, firing one change event afterwards. Listeners sit in a
 * copy-on-write list, so a listener may add or remove listeners while an event is being delivered.
 */
package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.base.util.ArrayTools;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractListSelectorModel<T> implements ListSelectorModel<T> {
	
	public final void addChangeListener(final ChangeListener listener) {
		this.changeListeners.add(listener);
	}
	
	public final void removeChangeListener(final ChangeListener listener) {
		this.changeListeners.remove(listener);
	}
	
	protected final void fireChangeEvent() {
		for (final ChangeListener l : this.changeListeners) {
			l.stateChanged(this.changeEvent);
		}
	}
	
	/**
	 * Reads the base indices of rows [fromIndex, toIndex) before removing them from the source,
	 * because removal shifts the rows. For example, fromIndex 2 and toIndex 4 copy two indices.
	 */
	protected final void move(final IntegerListModel<T> fromModel, final int fromIndex, final int toIndex, final IntegerListModel<T> toModel) {
		
		// Argument validation
		ArrayTools.checkRangeArgs(fromModel.getSize(), fromIndex, toIndex);
		
		if (fromIndex == toIndex) {
			return;
		}
		
		final int[] temp = new int[toIndex - fromIndex];
		
		for (int i = 0; i < temp.length; i++) {
			temp[i] = fromModel.getBaseIndex(fromIndex + i);
		}
		
		fromModel.remove(fromIndex, toIndex);
		toModel.add(temp);
		
		this.fireChangeEvent();
	}
	
	private final ChangeEvent changeEvent = new ChangeEvent(this);
	
	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
	
}
