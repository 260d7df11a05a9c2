package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.Editor;

/**
 * Interface to be implemented by Editors with additional view settings to be
 * saved and loaded as State.
 */
public interface AdditionalViewSettingsEditor extends Editor {

    /**
     * Returns the additionally saved settings as State.
     * 
     * @return the additionally saved settings as State.
     */
    public State saveAdditionalViewState();

    /**
     * Sets the additionally stored settings from the given State.
     * 
     * @param state
     *            State to use for the settings.
     */
    public void loadAdditionalViewState(State state);
}
