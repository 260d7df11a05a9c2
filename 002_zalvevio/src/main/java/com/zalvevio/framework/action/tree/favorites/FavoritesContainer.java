package com.zalvevio.framework.action.tree.favorites;

/**
 * A container is an entry in the favorites hierarchy,
 * serving as an general entry for aything that can be used in the tree.
 * A container can contain more containers.
 */
public interface FavoritesContainer extends FavoritesEntry, Iterable<FavoritesEntry>
{
	int UNOBFUSCATED = 0;

	/**
	 * The implementations shown return the stored tooltip, which is null if it was never set.
	 */
	public String getTooltip();
	
	/**
	 *  Name used in tree
	 */
	public String getName();

}
