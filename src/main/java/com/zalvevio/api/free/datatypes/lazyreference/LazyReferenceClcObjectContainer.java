package com.zalvevio.api.free.datatypes.lazyreference;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * A LazyReferenceUser that contains ClcObjects, some of which it may hold eagerly (in memory,
 * outside any lazy reference) until it is stored.
 */
public interface LazyReferenceClcObjectContainer extends LazyReferenceUser {

	/**
	 * The contained objects held eagerly.
	 */
	public List<ClcObject> getEagerContainedObjects();

	/**
	 * Moves the eagerly held contained objects into lazy references.
	 */
	public void effectEagerToLazyTransition();
}
