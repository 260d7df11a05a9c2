package com.zalvevio.framework.action.tree.favorites;

import java.io.Serializable;

/**
 * Access levels defined for {@link FavoritesEntry favorites entries}.
 * The access levels are:
 * <ul>
 *  <li>{@link #READ_ONLY_ACCESS}: user does not have access to add actions to this favorites entry.</li>
 *  <li>{@link #READ_AND_ADD_ACCESS}: user has access to add actions to this favorites entry,
 *  but does not have access to run any other actions contained in this entry.</li>
 *  <li>{@link #FULL_ACCESS}: user has access to all objects contained in this favorites entry.</li>
 * </ul>
 */
@Deprecated
public enum FavoritesEntryAccess implements Serializable {
    /**
     * User does not have access to add actions to this favorites entry.
     */
    READ_ONLY_ACCESS,
    /**
     * User has access to add actions to this favorites entry,
     * but does not have access to run any other actions contained in this entry.
     */
    READ_AND_ADD_ACCESS,
    /**
     * User has access to all actions contained in this favorites entry.
     */
    FULL_ACCESS
}
