/*
 * Saves a camera to a State, restores it from one, or resets it to a default view.
 */
package com.zalvevio.api.structure.viewer3d.editor;

import com.zalvevio.api.base.util.State;

public interface CameraStateProvider {
    void writeToState(State state);
    void readFromState(State s);
    void setToDefault();
}
