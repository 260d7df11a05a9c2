package com.zalvevio.api.free.datatypes.framework.listener;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * An event fired by a ClcObject to its object listeners.
 */
public interface ObjectEvent {

	/**
	 * Returns the object that fired the event.
	 */
	public ClcObject getObject();

	/**
	 * Tries to merge a later event into this one, as done while events are held back in an event
	 * block. Returns true if this event now stands for both, so the later one need not be fired.
	 */
	public boolean join(ObjectEvent event);
}
