/*
 * Five gradient model callbacks, where changeStarting and changeEnding mark the start and end of a
 * run of changes.
 */
package com.zalvevio.api.clc.editors.graphics.components;

public interface GradientModelListener {

    void endpointsChanged();

    void gradientChanged();

    void limitChanged();

    void changeStarting();

    void changeEnding();

}
