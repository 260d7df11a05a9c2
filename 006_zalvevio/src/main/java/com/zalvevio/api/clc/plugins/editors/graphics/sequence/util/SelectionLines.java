/*
 * Choices for FeatureRenderSettings.selectionLines, which defaults to NONE.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.util;

public enum SelectionLines {
    NORMAL,
    INFINITE,
    NONE
}
