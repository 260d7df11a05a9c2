/*
 * Routes each of the five gradient model listener callbacks, including the change start and end
 * markers, into the single abstract onAnyChange method.
 */
package com.zalvevio.api.clc.editors.graphics.components;

public abstract class GradientModelAnyChangeListener implements GradientModelListener {

    protected abstract void onAnyChange();

    public void endpointsChanged() {
        onAnyChange();
    }
    public void gradientChanged() {
        onAnyChange();
    }
    public void limitChanged() {
        onAnyChange();
    }
    public void changeStarting() {
        onAnyChange();
    }
    public void changeEnding() {
        onAnyChange();
    }

    
}
