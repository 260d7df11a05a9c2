/*
 * Arranges chart series. sort receives the list in built order and returns nothing, so any
 * reordering happens inside that list; isSameOrderAs decides whether a snapshot treats two
 * orderers as unchanged.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot;

import com.zalvevio.api.clc.graphics.barchart.BarChartSeries;

import java.util.List;

public interface ExpressionBrowserBarChartSeriesOrderer {
    boolean isSameOrderAs(ExpressionBrowserBarChartSeriesOrderer that);
    void sort(List<? extends BarChartSeries> defaultOrdered);
}
