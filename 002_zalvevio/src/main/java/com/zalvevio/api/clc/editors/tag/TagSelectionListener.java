package com.zalvevio.api.clc.editors.tag;

/**
 * Listener that can be added to a {@link TagSelectionBroker} for listening on Gene Selection changes.
 */
public interface TagSelectionListener {
	/**
	 * The shared broker calls this synchronously on the event dispatch thread, in registration
	 * order.
	 */
	public void tagSelectionChanged(TagSelectionChangedEvent e);
}
