package com.zalvevio.api.free.actions.framework;

/**
 * An entry for storing a favorite menu item in user settings.
 *
 */
public interface FavoriteActionEntry {


    /**
     * Identifies an action or an action group, depending on isGroup().
     */
    public String getClassKey();

    /**
     * If this returns false, then it is an ordinary action. Otherwise it is an
     * action group.
     *
     * @return True or false
     */
    public boolean isGroup();

}
