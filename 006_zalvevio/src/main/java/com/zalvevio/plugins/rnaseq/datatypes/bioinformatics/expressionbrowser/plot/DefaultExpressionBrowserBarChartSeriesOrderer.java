/*
 * Keeps series in the order they were built: sort leaves the list untouched. It counts only itself
 * as the same order, by identity, which is why callers share the single INSTANCE.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot;

import com.zalvevio.api.clc.graphics.barchart.BarChartSeries;

import java.util.List;

public class DefaultExpressionBrowserBarChartSeriesOrderer implements ExpressionBrowserBarChartSeriesOrderer {
    public static final ExpressionBrowserBarChartSeriesOrderer INSTANCE = new DefaultExpressionBrowserBarChartSeriesOrderer();

    @Override
    public boolean isSameOrderAs(ExpressionBrowserBarChartSeriesOrderer that) {
        return this == that;
    }

    @Override
    public void sort(List<? extends BarChartSeries> defaultOrdered) {
        // Do nothing
    }
}
