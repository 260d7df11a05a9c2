package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.persistence.model.Identified;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectComponent;

/**
 * A compact entry of a lazy container that stands for a ClcObject (e.g. a lean sequence for a
 * full sequence) until it is replaced by it.
 */
public interface ClcObjectPlaceHolder extends ClcObjectComponent, Identified {

	/**
	 * Replaces the entry, in its container, by the given object.
	 */
	public void setReplacement(ClcObject object);

	/**
	 * Tells the entry the replacer of its block and its index there, for a later replacement.
	 */
	public void setReplaceInfo(ClcObjectReplacer replacer, int index);

	/**
	 * Brings the entry's id up to date with its container.
	 */
	public void updateId();
}
