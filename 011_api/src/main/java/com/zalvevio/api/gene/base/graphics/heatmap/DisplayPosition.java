/*
 * Placement choices for heat map parts: none, leading side, trailing side, or both.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

public enum DisplayPosition {
    NONE, LEADING, TRAILING, BOTH
}
