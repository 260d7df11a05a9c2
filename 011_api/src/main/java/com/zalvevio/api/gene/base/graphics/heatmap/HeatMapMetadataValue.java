/*
 * A caption paired with the colour used to paint it.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import java.awt.Color;

public interface HeatMapMetadataValue {

    String getCaption();

    Color getColor();
}
