package com.zalvevio.framework.action.tree.favorites;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the favorites held by the user.
 */
public class CustomFavoritesContainer extends AbstractFavoritesEntry implements FavoritesContainer 
{

	private static final long serialVersionUID = 6401609667090401151L;

	public static final int UNOBFUSCATED = 0;

	private ArrayList<FavoritesEntry> entries = new ArrayList<FavoritesEntry>();

	private String name;
	
	private String tooltip;

	/**
	 *  Empty bean constructor. 
	 */
	public CustomFavoritesContainer()		
	{		
	}


	CustomFavoritesContainer(String name, String classKey, FavoritesEntryAccess access)
	{
		super(classKey, access);		
		this.name = name;
	}
	
	/**
	 * Each call wraps the key in an entry with a new random class key, so adding the same action
	 * twice gives two separate entries.
	 */
	private boolean addAction(String classKey)
	{
		return this.entries.add(new FavoritesActionEntry(classKey));
	}

	boolean addAction(ClcAction action)
	{
		return addAction(action.getClassKey());
	}

	boolean addGroup(ActionGroup args)
	{
		String classKey = args.getClassKey();		
		return this.entries.add(new FavoritesActionGroup(classKey));
	}

	/**
	 * @return a name for this container.
	 */
	@Override
	public String getName() {
		return name;
	}


	@Override
	public Iterator<FavoritesEntry> iterator() 
	{
		return this.entries.iterator();
	}
	
	

	/**
	 *  Find an entry by it's unique id.
	 * 
	 * @param id the entry class key
	 * @return the entry with the input id, or null if not found
	 */
	FavoritesEntry findFavoritesEntry(String id)
	{				
		return findFavoritesEntry(this, id);		
	}
	
	/**
	 * Depth-first, with the entry itself checked before its children, and the first match is
	 * returned. A null id finds nothing.
	 */
	private FavoritesEntry findFavoritesEntry(FavoritesEntry entry, String id)
	{
		if (id == null)
		{
			return null;
		}
		if (id.equals(entry.getClassKey()))
		{
			return entry;
		}
		if (entry instanceof CustomFavoritesContainer)
		{
			CustomFavoritesContainer cnt = (CustomFavoritesContainer) entry;
			for (FavoritesEntry child : cnt)
			{
				FavoritesEntry res = findFavoritesEntry(child, id);
				if (res != null)
				{
					return res;
				}
			}
		}
		return null;		
	}
	
	
	
	

	/**
	 * Finds a sub container by it's id.
	 * @param classKey the id
	 * @return the container, or null if not found
	 */
	CustomFavoritesContainer findFavoritesContainer(String classKey)
	{
		// Throws NullPointerException on a null key, unlike findFavoritesEntry. The root is
		// checked here because the recursive helper only compares children.
		if (classKey.equals(this.getClassKey()))
		{
			return this;
		}
		return findFavoritesContainer(this, classKey);
		
		
	}
	
	private CustomFavoritesContainer findFavoritesContainer(FavoritesEntry entry, String classKey)
	{
		if (entry instanceof CustomFavoritesContainer)
		{
			CustomFavoritesContainer cnt = (CustomFavoritesContainer) entry;
			for (FavoritesEntry child : cnt)
			{
				if (classKey.equals(child.getClassKey()))
				{
					// A matching container is returned itself. A matching leaf returns the
					// container that directly holds it.
					return child instanceof CustomFavoritesContainer ? (CustomFavoritesContainer) child : cnt;
				}
				CustomFavoritesContainer  res = findFavoritesContainer(child, classKey);
				if (res != null)
				{
					return res;
				}
			}
		}
		return null;		
	}
	
	

	/**
	 * @param id the class key of the entry to remove
	 */
	boolean removeChild(String id)
	{
		return removeChild(this, id);
	}
	
	/**
	 * Removes the first depth-first match from its direct parent, and the root itself is never
	 * matched. Returning right after doRemove keeps the loop from iterating over a list that has
	 * just changed.
	 */
	private boolean removeChild(CustomFavoritesContainer entry, String id)
	{		 
		for (FavoritesEntry child : entry)
		{
			if (id.equals(child.getClassKey()))
			{
				return entry.doRemove(child);
			}
			if (child instanceof CustomFavoritesContainer)
			{
				boolean removed = removeChild((CustomFavoritesContainer) child, id);
				if (removed)
				{
					return true;
				}
			}
		}
		return false;		
	}
	
	
	/**
	 * No entry class overrides equals, so this removes by identity.
	 */
	private boolean doRemove(FavoritesEntry entry)
	{
		return this.entries.remove(entry);
	}

	/**
	 *  Bean accessor. DO NOT USE!!!!!!
	 */
	@Deprecated
	public ArrayList<FavoritesEntry> getEntries() {
		// Returns the live list, not a copy.
		return entries;
	}

	/**
	 * Bean accessor. DO NOT USE
	 */
	@Deprecated
	public void setEntries(ArrayList<FavoritesEntry> favorites) {
		this.entries = favorites;
	}

	/**
	 *  Bean accessor. DO NOT USE UNLESS YOU REALLY MEAN IT!!!! 
	 * @param name a name 
	 */
	@Deprecated
	public void setName(String name) {
		this.name = name;
	}

	


	public void setTooltip(String tooltip) 
	{
		this.tooltip = tooltip;
	}

	@Override
	public String getTooltip() {
		return tooltip;
	}
	
	@Override
	public String toString() {
		return "FavoritesContainer [entries=" + entries + ", name=" + name + "]";
	}

	

}
