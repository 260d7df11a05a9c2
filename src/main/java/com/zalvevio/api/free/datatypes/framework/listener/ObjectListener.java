package com.zalvevio.api.free.datatypes.framework.listener;

import java.util.EventListener;

/**
 * Listens to the object events that a ClcObject fires.
 */
public interface ObjectListener extends EventListener {

	/**
	 * Called when the object, or an object it contains, fires an event.
	 */
	public void eventOccurred(ObjectEvent event);
}
