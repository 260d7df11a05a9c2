package com.zalvevio.api.clc.editors.graphics.sankey;

/**
 * Preferred context menu locations in Sankey plot editors
 * 
 *
 */
public class SankeyPlotEditorPreferredContextMenuLocations {

    
    // Coloring main locations
    public static final int COLOR_BY_SELECTED = 1;
    /**
     * The coloring context menu actions return these two values as their preferred locations.
     */
    public static final int COLOR_BY_ALL_BUT_SELECTED = 2;
    
    // Selection main locations
    public static final int REMOVE_SELECTED = 3;
    /**
     * Selection locations continue the numbering after the coloring ones.
     */
    public static final int RETAIN_SELECTED = 4;
}
