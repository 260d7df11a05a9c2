package com.zalvevio.framework.action.tree.favorites;

/**
 * A frequent action entry contains a position.
 */
public class FrequentActionEntry extends FavoritesActionEntry 
{


	private static final long serialVersionUID = 6133475179241551305L;

	public static final int UNOBFUSCATED = 0;
	
	private int position;

	@SuppressWarnings("javadoc")
	@Deprecated
	public FrequentActionEntry()
	{
	}




	/**
	 * @param classKey the action key
	 * @param position the position
	 * @param access access rights
	 */
	FrequentActionEntry(String classKey, int position, FavoritesEntryAccess access)
	{
		// The action key becomes the wrapped key, and the entry's own key is a random UUID.
		super(classKey, access);
		this.position = position;
	}




	/**
	 * @return the position used for this entry
	 */
	public int getPosition()
	{
		// In FrequentContainer this is the 0-based rank by weight, where 0 is the most used.
		return position;
	}

}
