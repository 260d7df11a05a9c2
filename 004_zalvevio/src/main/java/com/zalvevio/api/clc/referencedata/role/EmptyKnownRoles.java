package com.zalvevio.api.clc.referencedata.role;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * <p>
 * Implementation of a known roles object which contains no elements. It can be
 * useful for cases where a known roles object is needed, but there is no need
 * for adding actual roles.
 * </p>
 * 
 */
public class EmptyKnownRoles implements KnownRoles {
	/**
	 * Shared instance; it holds no state, so one object serves every caller.
	 */
	public static final EmptyKnownRoles EMPTY_INSTANCE =
			new EmptyKnownRoles();

	public Collection<? extends KnownRole> getKnownRoles() {
		// Both views are empty, so iterating and calling getKnownRoles agree.
		return Collections.emptySet();
	}

	public Iterator<KnownRole> iterator() {
		return Collections.emptyIterator();
	}
}
