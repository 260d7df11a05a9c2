package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectContainer;

/**
 * How a ClcObjectIoList reaches the ClcObject held inside a container entry of its blocks.
 */
public interface BlockAccessStrategy {

	/**
	 * The ClcObject held by the entry, or null.
	 */
	public ClcObject getClcObjectFromBlockEntry(ClcObjectContainer entry);

	/**
	 * Sets the ClcObject held by the entry.
	 */
	public void setClcObjectInBlockEntry(ClcObjectContainer entry, ClcObject object);
}
