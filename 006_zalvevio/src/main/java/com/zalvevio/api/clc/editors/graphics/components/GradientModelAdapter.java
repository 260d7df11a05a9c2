/*
 * Gives empty bodies for all five gradient model listener callbacks, so subclasses override only
 * the ones they need.
 */
package com.zalvevio.api.clc.editors.graphics.components;

public abstract class GradientModelAdapter implements GradientModelListener {

    public void endpointsChanged() {
    }

    public void gradientChanged() {
    }

    public void limitChanged() {
    }

    public void changeStarting() {
    }

    public void changeEnding() {
    }


}
