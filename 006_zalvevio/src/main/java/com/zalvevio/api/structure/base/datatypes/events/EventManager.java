package com.zalvevio.api.structure.base.datatypes.events;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used internally by classes that emit events.
 */
public final class EventManager<T> {

	/**
	 * Held weakly, so registering does not keep a listener alive; the caller must keep its own
	 * strong reference or the listener may stop receiving events once it is garbage collected.
	 */
	private List<WeakReference<EventListener<? super T>>> listeners = new ArrayList<WeakReference<EventListener<? super T>>>();

	/**
	 * Add a listener to this manager.
	 * 
	 * Silently ignores duplicate registrations.
	 * 
	 * @param listener an event listener
	 */
	public void addListener(EventListener<? super T> listener) {
		for (WeakReference<EventListener<? super T>> wr : listeners) {
			// Duplicates are detected by identity, not equals(), so two distinct but equal
			// listeners are both kept.
			if (wr.get() == listener)
				return; // already added.
		}
		listeners.add(new WeakReference<EventListener<? super T>>(listener));
	}

	/**
	 * Removes a listener from this manager.
	 * 
	 * Silently ignores a request to remove a non-registered listener.
	 * 
	 * @param listener the listener to remove.
	 */
	public void removeListener(EventListener<? super T> listener) {
		// Stop iterating right after the removal to avoid ConcurrentModificationException
		for (WeakReference<EventListener<? super T>> wr : listeners) {
			if (wr.get() == listener) {
				listeners.remove(wr);
				break;
			}
		}
	}
	
	
	/**
	 * Clear all listeners
	 */
	public void clear() {
		listeners.clear();
	}

	/**
	 * Emit an event to all listeners
	 * @param event the event to emit
	 */
	public void emit(T event) {
		// Make a copy of the list of listeners, so we avoid trouble if the listeners are changed during event processing,
		// since listeners can add/remove themselves during event processing.
		List<WeakReference<EventListener<? super T>>> listenersCopy = new ArrayList<WeakReference<EventListener<? super T>>>(listeners);
		for (WeakReference<EventListener<? super T>> l : listenersCopy) {
			// A null here means the listener was garbage collected; its dead reference is pruned
			// from the live list, which is possible because iteration runs over the copy.
			EventListener<? super T> listener = l.get();
			if (listener != null)
				listener.eventReceived(event);
			else
				listeners.remove(l);
		}
	}

}
