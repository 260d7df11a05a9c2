package com.zalvevio.api.free.datatypes.lazyreference;

/**
 * An object that is kept by a ClcObjectHolder, and knows it.
 */
public interface Holdable {

	/**
	 * The holder of this object.
	 */
	public ClcObjectHolder getObjectHolder();

	/**
	 * Sets the holder of this object.
	 */
	public void setObjectHolder(ClcObjectHolder objectHolder);
}
