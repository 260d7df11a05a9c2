/*
 * Maps a colourable to its default colour; createDefault returns a new round-robin provider on
 * each call.
 */
package com.zalvevio.api.clc.graphics.sankey;

import java.awt.Color;

public interface DefaultSankeyPlotColorProvider {

    public Color getDefaultColor(SankeyPlotColorable colorable);

    public static DefaultSankeyPlotColorProvider createDefault() {
        return new RoundRobinDefaultSankeyPlotColorProvider();
    }
}
