/*
 * A favorites entry that stands for an action group through its wrapped class key, while its own
 * class key is a random UUID string.
 */
package com.zalvevio.framework.action.tree.favorites;

import java.util.UUID;

/**
 * An action group stored in the favorites container.
 */
public class FavoritesActionGroup extends AbstractFavoritesEntry implements FavoritesWrappedEntry {

	
	private static final long serialVersionUID = -652953306549326478L;

	public static final int UNOBFUSCATED = 0;

	private String wrappedClassKey;

	@SuppressWarnings("javadoc")
	@Deprecated
	public FavoritesActionGroup()
	{
		
	}
	/**
	 * @param classKey the class key of the wrapped group
	 */
	FavoritesActionGroup(String classKey) 
	{
		// A random key means two entries wrapping the same group still have distinct keys, so the
		// container's find and remove methods can address each one separately.
		super(UUID.randomUUID().toString());
		this.wrappedClassKey = classKey;
	}




	@Override
	public String getWrappedClassKey()
	{
		return wrappedClassKey;
	}



@Deprecated
public void setWrappedClassKey(String string)
	{
		this.wrappedClassKey = string;
	}




	@Override
	public String toString()
	{
		return "FavoritesActionGroup [wrappedClassKey=" + wrappedClassKey + "]";
	}


	

}
