package com.zalvevio.framework.action.tree.favorites;

import java.util.UUID;

/**
 * An action entry represents a favorites action.
 */
public class FavoritesActionEntry extends AbstractFavoritesEntry implements FavoritesWrappedEntry{

	
	
	private static final long serialVersionUID = -4547459516632565051L;
	public static final int UNOBFUSCATED = 0;
	private String wrappedClassKey;

	/**
	 * Bean constructor; both the own key and the wrapped key stay null.
	 */
	@SuppressWarnings("javadoc")
	@Deprecated
	public FavoritesActionEntry()
	{
		
	}
	/**
	 * @param classKey the class key of the wrapped action
	 */
	public FavoritesActionEntry(String classKey) 
	{		
		// The entry's own class key is a fresh random UUID, separate from the wrapped action's
		// key, so two entries for one action have different keys.
		super(UUID.randomUUID().toString());
		this.wrappedClassKey = classKey;
	}


	
	/**
	 * @param classKey the class key of the wrapped action
	 * @param access access rights
	 */
	public FavoritesActionEntry(String classKey, FavoritesEntryAccess access) 
	{		
		super(UUID.randomUUID().toString(), access);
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
		return "FavoritesActionEntry [wrappedClassKey=" + wrappedClassKey + "]";
	}


	

	


	

}
