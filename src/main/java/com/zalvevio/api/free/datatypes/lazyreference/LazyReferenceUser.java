package com.zalvevio.api.free.datatypes.lazyreference;

import java.util.List;

/**
 * An object that holds parts of its data through lazy references (its lazy children), and is
 * itself reached through a lazy reference (its parent).
 *
 * @see LazyReference
 */
public interface LazyReferenceUser {

	/**
	 * The lazy references this object holds.
	 */
	public List<LazyReference<?>> getLazyChildren();

	/**
	 * The lazy reference through which this object is reached, or null.
	 */
	public LazyReference<?> getLazyReferenceParent();

	public void setLazyReferenceParent(LazyReference<?> lazyReferenceParent);
}
