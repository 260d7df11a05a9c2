/*
 * Stores a State in a string key by converting it to and from text with ViewSettingsKeyUtils,
 * around the inherited put and get.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.util.State;

public class ViewSettingsKeyImpl extends AbstractStringKey implements ViewSettingsKey {

    private String viewSettingsClassKey;

    ViewSettingsKeyImpl(ViewSettingsKeyBuilder builder) {
        super(builder);
        this.viewSettingsClassKey = builder.viewSettingsClassKey;
    }

    @Override
    public String getViewSettingsClassKey() {
        return this.viewSettingsClassKey;
    }

    @Override
    public void setViewSettings(State state) {
        // A null state, or one that fails to serialize, is stored as null.
        put(ViewSettingsKeyUtils.stateToString(state));
    }

    @Override
    public State getViewSettings() {
        return ViewSettingsKeyUtils.stringToState(get());
    }

}
