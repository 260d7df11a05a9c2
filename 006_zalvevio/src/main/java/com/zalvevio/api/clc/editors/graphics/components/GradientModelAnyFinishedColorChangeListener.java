/*
 * Reports gradient and limit changes through onGradientChanged, but holds back those that arrive
 * between changeStarting and changeEnding and reports them once, at changeEnding. Endpoint changes
 * are ignored. For example, three limitChanged calls during a drag give one onGradientChanged at
 * its end, and a drag with no changes gives none.
 */
package com.zalvevio.api.clc.editors.graphics.components;

public abstract class GradientModelAnyFinishedColorChangeListener implements GradientModelListener {

    private boolean inChangeStarted = false;
    private boolean changesWhileInChange = false;


    protected abstract void onGradientChanged();

    public void endpointsChanged() {
    }

    public void gradientChanged() {
        coloringChanged();
    }

    public void limitChanged() {
        coloringChanged();
    }

    public void changeStarting() {
        inChangeStarted = true;
        changesWhileInChange = false;
    }

    public void changeEnding() {
        inChangeStarted = false;
        if (changesWhileInChange) {
            onGradientChanged();
        }
    }

    private void coloringChanged() {
        if (inChangeStarted) {
            changesWhileInChange = true;
        }else {
            onGradientChanged();
        }
    }
}
