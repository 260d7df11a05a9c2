package com.zalvevio.api.free.framework.usersettings;

import java.io.Serializable;

/**
 * An object registered with the {@link UserSettingsManager}: its state is written with the user
 * settings under its own key and given back when the settings are read.
 */
public interface UserSettingsSupport extends UserSettingsStateable {

    /**
     * @return the key the state is stored under; the same each time the program runs
     */
    public Serializable getUserStateKey();
}
