package com.zalvevio.api.clc.graphics.barchart.connections;

import com.zalvevio.api.clc.graphics.barchart.BarChartSeriesGroup;

/**
 * Specifies a connection between two series groups that is to be represented by a line between the two series groups.
 *
 */
public interface BarChartSeriesGroupConnection extends BarChartConnection {

    BarChartSeriesGroup getFromSeriesGroup();

    /**
     * Domain item indexes are zero-based and may differ between the two ends.
     */
    int getFromDomainItemIndex();

    BarChartSeriesGroup getToSeriesGroup();

    int getToDomainItemIndex();
}
