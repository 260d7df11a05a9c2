/*
 * Iterable holder for a list of favorites entries; iteration, getEntries and setEntries all work
 * on one shared list reference, and the name, tooltip, class key and access setters keep nothing.
 */
package com.zalvevio.framework.action.tree.favorites;

import java.util.ArrayList;
import java.util.Iterator;

/*
	Container of custom favorites.
*/
@Deprecated
public class CustomFavoritesContainer implements Iterable<FavoritesEntry> {
	private ArrayList<FavoritesEntry> entries;

	public CustomFavoritesContainer()
	{
		entries = new ArrayList<FavoritesEntry>();
	}

@ Override
        public Iterator<FavoritesEntry> iterator()
        {
		return entries.iterator();
	}

	public ArrayList<FavoritesEntry> getEntries()
	{
		return entries;
	}

	/**
	 * Replaces the list reference itself, so later iteration and getEntries see the new list; a
	 * null value makes iterator() throw NullPointerException.
	 */
	public void setEntries(ArrayList<FavoritesEntry> value)
	{
		entries = value;
	}

	public void setName(String value)
	{

	}

	public void setTooltip(String value)
	{

	}

	public void setClassKey(String value)
	{

	}

	public void setAccess(FavoritesEntryAccess v)
	{

	}

}
