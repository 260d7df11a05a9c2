package com.zalvevio.framework.action.tree.favorites;

import java.io.Serializable;

/**
 * An entry in the favorites tree. This makes up a hierarchy of items
 * that a user wishes to keep handy.
 */
public interface FavoritesEntry extends Serializable{

	int UNOBFUSCATED = 0;

	/**
	 * The class key for this entry. Note - this is *not* the same as the class key for tha action.
	 */
	String getClassKey();
	
	
	/**
	 * Used whenever deleting to decide if the entry is allowed to be deleted.
	 */
	FavoritesEntryAccess getAccess();

}
