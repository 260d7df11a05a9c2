package com.zalvevio.api.genomics.base.immune.sankey;

import java.util.List;

public enum ClonotypesSankeyPlotElementCaptionFormat {
    BASE,       // Use the caption as provided
    COUNT,      // Append count to caption
    FREQUENCY,  // Append frequency to caption
    NONE;       // Don't use a caption

    /**
     * BASE leaves captions unchanged, so plots show plain captions unless another format is
     * chosen.
     */
    public static ClonotypesSankeyPlotElementCaptionFormat getDefault() {
        return BASE;
    }

    public static List<? extends ClonotypesSankeyPlotElementCaptionFormat> getAll() {
        // List.of returns an unmodifiable list in declaration order.
        return List.of(values());
    }
}
