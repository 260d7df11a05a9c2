/*
 * Color scheme with an id and a name that produces a requested number of colors.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.barplot;

import java.awt.Color;

public interface MultiBarPlotColorProvider {

    public String getId();

    public String getName();

    public Color[] getColors(int numColors);

}
