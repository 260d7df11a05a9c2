package com.zalvevio.framework.action.tree.favorites;

import java.io.Serializable;

/**
 * Decides what may be changed for a favorites entry.
 */
public enum FavoritesEntryAccess implements Serializable
{

    /**
     * Read-only entry.
     */
    READ_ONLY_ACCESS,

    /**
     * This entry and its children may not be deleted, but further items may be added to it
     */
    READ_AND_ADD_ACCESS,

    /**
     * Full read/write access.
     */
    FULL_ACCESS;

    public static final int UNOBFUSCATED = 0;
}
