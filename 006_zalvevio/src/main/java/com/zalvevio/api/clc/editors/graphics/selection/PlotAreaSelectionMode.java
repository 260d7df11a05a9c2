package com.zalvevio.api.clc.editors.graphics.selection;

/**
 * The modes of selecting an area.
 */
public enum PlotAreaSelectionMode {
    /**
     * Rectangle and ellipse span the drag diagonal; lasso follows the pointer.
     */
    RECTANGLE, ELLIPSE, LASSO
}
