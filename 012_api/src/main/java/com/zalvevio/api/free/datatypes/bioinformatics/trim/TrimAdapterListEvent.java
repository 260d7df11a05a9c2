package com.zalvevio.api.free.datatypes.bioinformatics.trim;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * Reports one change to a TrimAdapterList. The index is the position at the moment of the change.
 */
public final class TrimAdapterListEvent implements ObjectEvent {
	public enum TrimEventType {
		DELETE, ADD, MODIFY
	}
	private final TrimAdapterList trimLinkerLibrary;

	private final TrimEventType eventType;

	private int index;

	TrimAdapterListEvent(TrimAdapterList trimLinkerLibrary, TrimEventType eventType, int index) {
		this.trimLinkerLibrary = trimLinkerLibrary;
		this.eventType = eventType;
		this.index = index;
	}

	/**
	* Returns the type of event.
	* @return The type of event.
	*/
	public TrimEventType getEventType() {
		return this.eventType;
	}

	/**
	* Returns the index for which the event
	* occurred.
	* @return The index for which the event occurred.
	*/
	public int getIndex() {
		return this.index;
	}

	@Override
	public boolean join(ObjectEvent nextEvent) {
		return false;
	}

	@Override
	public ClcObject getObject() {
		return this.trimLinkerLibrary;
	}
}
