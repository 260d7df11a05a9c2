package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureColorMap;

import java.awt.Color;

/**
 * A default color provider that generates colors deterministically on the key for the
 * colorable. So that the same color is used for the same key in different stacks and 
 * different runs of the program.
 */
public class DeterministicDefaultSankeyPlotColorProvider implements DefaultSankeyPlotColorProvider {
    /**
     * The class has no fields, so this one shared instance can serve every caller.
     */
    public static final DefaultSankeyPlotColorProvider DETERMINISTIC_INSTANCE =
        new DeterministicDefaultSankeyPlotColorProvider();
    
    @Override
    public Color getDefaultColor(SankeyPlotColorable colorable) {
        // The colour depends only on this key, so elements with equal keys get equal colours in
        // every stack.
        String keyForColoring = colorable.getKeyForColoring();
        return FeatureColorMap.getColor(keyForColoring);
    }
}
