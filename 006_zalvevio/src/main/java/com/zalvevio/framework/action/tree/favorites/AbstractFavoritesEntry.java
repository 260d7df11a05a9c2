/*
 * Base for favorites entries that stores only a wrapped class key; the setters for class key and
 * access accept a value and keep nothing, so getWrappedClassKey returns only what
 * setWrappedClassKey last set, or null.
 */
package com.zalvevio.framework.action.tree.favorites;

/**
 * Abstract class which implements the common functionality to all favorites
 * entries.
 */
@Deprecated
public  abstract class AbstractFavoritesEntry implements FavoritesEntry {
	private static final long serialVersionUID = 4893507030175626718L;
	private String wrappedClassKey;

	public void setClassKey(final String classKey) {
	}

	public void setAccess(final FavoritesEntryAccess access) {
	}

@ Override
	public String getWrappedClassKey() {
		return wrappedClassKey;
	}

	public void setWrappedClassKey(final String wrappedClassKey) {
		this.wrappedClassKey = wrappedClassKey;
	}

}
