/*
 * Base for favorites entries, holding the entry's own class key and its access level. The package
 * constructors set both, with the one-argument form defaulting to FULL_ACCESS. The public
 * no-argument constructor leaves both null until the deprecated setters fill them.
 */
package com.zalvevio.framework.action.tree.favorites;

@SuppressWarnings("javadoc")
public abstract class AbstractFavoritesEntry implements FavoritesEntry
{

    private static final long serialVersionUID = 4893507030175626718L;

    public static final int UNOBFUSCATED = 0;

    private String           classKey;

    private FavoritesEntryAccess access;

    @Deprecated
    public AbstractFavoritesEntry()
    {
    }

    AbstractFavoritesEntry(String classKey)
    {
        // Entries built without an explicit access level can be fully changed and deleted.
        this(classKey, FavoritesEntryAccess.FULL_ACCESS);
    }

    AbstractFavoritesEntry(String classKey, FavoritesEntryAccess access)
    {
        this.classKey = classKey;
        this.access = access;
    }

    @Deprecated
    public void setClassKey(String classKey)
    {
        this.classKey = classKey;
    }

    @Override
    public String getClassKey()
    {
        return classKey;
    }

    @Override
    public FavoritesEntryAccess getAccess()
    {
        return access;
    }

    @Deprecated
    public void setAccess(FavoritesEntryAccess access)
    {
        this.access = access;
    }

    @Override
    public String toString()
    {
        return "[FavoritesEntry; classKey=" + classKey + "]";
    }

}
