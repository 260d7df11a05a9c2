package com.zalvevio.api.clc.editors.sidepanel;

/**
 * Constants for side panel labels that are used in several places
 */
public class SidePanelLabels {

    public static final String SHOW_LEGEND = "Show legend";
    
    /**
     * These captions are shared by several panels, so changing one changes every button that uses
     * it.
     */
    public static final String SELECT_ALL = "Select All";
    public static final String DESELECT_ALL = "Deselect All";
    public static final String CLEAR = "Clear";
}
