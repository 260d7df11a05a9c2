package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * A basic implementation of GraphicsEditorModel with a dummy implementation of
 * getState and setState. An aggregate state is maintained through the view
 * state methods, but not persisted between sessions.
 */
public class DefaultGraphicsEditorModel implements GraphicsEditorModel {

    private final ClcObject[] models;
    private State viewState = new State();

    /**
     *
     * @param models Model objects
     */
    public DefaultGraphicsEditorModel(ClcObject[] models) {
        this.models = models;
    }

    @Override
    public final ClcObject getObject() {
        // A null or empty array yields null. Only the first model is ever returned.
        if (models != null && models.length > 0) {
            return models[0];
        }
        return null;
    }

    @Override
    public final void cleanup() {
        cleanupInner();
    }

    @Override
    public final void putViewState(String key, Object value) {
        viewState.put(key, value);
    }

    @Override
    public final Object getViewState(String key) {
        return viewState.get(key, Object.class);
    }

    @Override
    public void setAggregateViewState(State state) {
        // Stores the given State by reference, so later putViewState calls write into the caller's
        // object.
        viewState = state;
    }

    @Override
    public State getAggregateViewState() {
        return viewState;
    }

    protected void cleanupInner() {
    }

    @Override
    public final State getState() {
        return getStateInner();
    }

    @Override
    public final void setState(State state) {
        setStateInner(state);
    }

    protected State getStateInner() {
        // The default state is empty and setStateInner ignores its input, so nothing survives a
        // session unless these hooks are overridden.
        return new State();
    }

    protected void setStateInner(State state) {
    }
}
