package com.zalvevio.api.clc.graphics.barchart.connections;

/**
 * Specifies a connection between two series that is to be represented by a line between the two series. Series are defined by an
 * integer index starting at 0 (like for {@link BarChartAccessor#getSeries(int)}).
 * 
 *
 */
public interface BarChartSeriesConnection extends BarChartConnection {

    /**
     * Returns the index in the series list of the series from which the connection is drawn. Series are shown in the order in which they are
     * provided by the caller to the bar chart - not the series name.
     * 
     * @return the index of the from-series starting at 0.
     */
    int getFromSeriesIndex();

    /**
     * Zero-based index of the domain item at the from-end, within the accessor's domain item
     * count.
     */
    int getFromDomainItemIndex();

    /**
     * Returns the index in the series list of the series to which the connection is drawn. Series are shown in the order in which they are
     * provided by the caller to the bar chart - not the series name.
     * 
     * @return the index of the to-series starting at 0.
     */
    int getToSeriesIndex();

    /**
     * As getFromDomainItemIndex, for the to-end; the two ends may use different domain items.
     */
    int getToDomainItemIndex();
}
