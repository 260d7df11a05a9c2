package com.zalvevio.api.genomics.base.immune.sankey;

import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;

/**
 * Adds the raw count and fraction to a Sankey element. The COUNT and FREQUENCY caption formats
 * read these whatever weight mode the plot uses.
 */
public interface ClonotypesSankeyPlotElement extends SankeyPlotElement {
    /**
     * Get the count for this element, independently of the count selected in
     * {@link ClonotypesSankeyPlotSetup#getWeightMode}.
     * Throw exception, is not supported.
     *
     * @return The count.
     */
    long getCount();

    /**
     * Gets the fraction of this element, independently of the count selected in
     * {@link ClonotypesSankeyPlotSetup#getWeightMode}.
     * Throw exception, is not supported.
     *
     * @return The fraction.
     */
    double getFraction();
}
