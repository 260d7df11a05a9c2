package com.zalvevio.api.clc.graphics.barchart.connections;

import java.util.Collection;
import java.util.List;

/**
 * Object which is used for ordering legends. An instance of this class may be provided to a (for example) {@link DefaultBarChartSeries} which for the
 * connections modifies the order in which the legends appear according to the provided strategy.
 * 
 *
 */
public interface BarChartConnectionLegendSorter {

    /**
     * Returns the ordered list of a number of indicators specified as <code>unordered</code>. The caller to this method guarantees that for two
     * indicators being equal, their numeric representations (i.e. e1 and e2) are equal as defined by <code>String.equals(e1, e2)</code>.
     * 
     * 
     * @param unorderedIndicators the unordered list of all indicators. Each indicator occurs at most once.
     * @return an ordered representation of <code>unorderedIndicators</code>. Each indicator must occur at most once
     */
    List<String> getOrdered(Collection<String> unorderedIndicators);
}
