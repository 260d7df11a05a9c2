package com.zalvevio.api.free.framework.usersettings;

import java.io.Serializable;

/**
 * An object whose user settings (dialog choices, view state and the such) can be read out and put
 * back, so that they survive a restart.
 */
public interface UserSettingsStateable {

    /**
     * @return the state to remember; it must be accepted again by {@link #setUserState(Serializable)}
     */
    public Serializable getUserState();

    /**
     * Restores a state from {@link #getUserState()}. The state may be null when nothing was stored.
     */
    public void setUserState(Serializable state);
}
