/*
 * Marks a Swing mouse input listener that reports whether a selection gesture is in progress.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing;

import javax.swing.event.MouseInputListener;

public interface RootNodeSelectionMouseInputListener extends MouseInputListener {
    boolean isSelecting();
}
