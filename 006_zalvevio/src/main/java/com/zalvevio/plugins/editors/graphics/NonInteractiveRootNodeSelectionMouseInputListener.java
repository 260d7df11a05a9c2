/*
 * Never reports a selection in progress, and inherits empty mouse handlers from MouseInputAdapter,
 * so clicks select nothing.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;

import javax.swing.event.MouseInputAdapter;

public class NonInteractiveRootNodeSelectionMouseInputListener extends MouseInputAdapter implements RootNodeSelectionMouseInputListener {
    @Override
    public boolean isSelecting() {
        return false;
    }
}
