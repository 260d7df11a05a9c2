package com.zalvevio.api.free.datatypes;

/**
 * A container of compact representations of ClcObjects (stand-ins that are replaced by the objects
 * when they are needed).
 */
public interface ClcObjectRepresentationContainer extends ClcObjectContainer {

	/**
	 * Brings the ids of the contained representations up to date with the container.
	 */
	public void updateRepresentationIds();
}
