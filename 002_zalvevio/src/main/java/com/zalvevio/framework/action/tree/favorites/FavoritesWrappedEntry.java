package com.zalvevio.framework.action.tree.favorites;

/**
 * Represents objects backed by an action in favorites.
 */
interface FavoritesWrappedEntry {

	/**
	 * The class key for the wrapped entry
	 */
	String getWrappedClassKey();

}
