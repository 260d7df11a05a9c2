package com.zalvevio.api.free.actions.framework;

import java.util.List;

/**
 * For each menu there is an interface for storing favorite menu items in a
 * user's settings. Just implement this interface and put it somewhere in the
 * hierarchy.
 *
 */
public interface FavoriteActions {

    /**
     * Plain string list, kept separate from the structured favorite entries below.
     */
    public List<String> getFrequentlyUsedActions();

    /**
     * Returns list of ActionEntries that holds information about favorite items
     * or nested menus
     *
     * @return List of favorite actions
     */
    public List<FavoriteActionEntry> getFavoriteEntries();

}
