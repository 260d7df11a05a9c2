/*
 * Generic callback contract: implementers receive each event of type T through eventReceived.
 */
package com.zalvevio.api.structure.base.datatypes.events;

public interface EventListener<T> {

	public void eventReceived(T event);

}
