/*
 * Calls onGradientChanged whenever the gradient or its limit changes, and ignores endpoint changes
 * and the change start and end markers.
 */
package com.zalvevio.api.clc.editors.graphics.components;

public abstract class GradientModelAnyColorChangeListener extends GradientModelAdapter {

    protected abstract void onGradientChanged();
    @Override
    public void gradientChanged() {
        onGradientChanged();
    }
    @Override
    public void limitChanged() {
        onGradientChanged();
    }
}
