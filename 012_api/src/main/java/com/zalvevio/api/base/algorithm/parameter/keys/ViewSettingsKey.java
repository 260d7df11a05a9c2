package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.util.State;

public interface ViewSettingsKey extends Key<String> {

    /** This unique key identifies the View settings class */
    String getViewSettingsClassKey();

    /** Store view settings state. */
    void setViewSettings(State state);

    /** Get the view settings component state. */
    State getViewSettings();
}
