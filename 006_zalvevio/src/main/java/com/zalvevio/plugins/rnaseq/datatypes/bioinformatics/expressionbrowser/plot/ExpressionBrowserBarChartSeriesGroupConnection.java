/*
 * Links two series groups at a single feature so a comparison between whole groups can be drawn.
 * The from and to domain indices are both the one domainItemIndex.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot;

import com.zalvevio.api.clc.graphics.barchart.BarChartSeriesGroup;
import com.zalvevio.api.clc.graphics.barchart.connections.BarChartSeriesGroupConnection;
import com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot.statcomp.StatisticalComparisonCriterion;

public class ExpressionBrowserBarChartSeriesGroupConnection extends ExpressionBrowserBarChartConnection implements BarChartSeriesGroupConnection {
    private final int domainItemIndex;
    /**
     * Both groups are kept exactly as passed in and returned unchanged as the from and to ends of
     * the connection.
     */
    private final BarChartSeriesGroup lhsGroup;
    private final BarChartSeriesGroup rhsGroup;

    public ExpressionBrowserBarChartSeriesGroupConnection(StatisticalComparisonCriterion criterion, int domainItemIndex, BarChartSeriesGroup lhsGroup, BarChartSeriesGroup rhsGroup) {
        super(criterion);
        this.domainItemIndex = domainItemIndex;
        this.lhsGroup = lhsGroup;
        this.rhsGroup = rhsGroup;
    }

    @Override
    public int getFromDomainItemIndex() {
        return domainItemIndex;
    }

    @Override
    public BarChartSeriesGroup getFromSeriesGroup() {
        return lhsGroup;
    }

    @Override
    public int getToDomainItemIndex() {
        return domainItemIndex;
    }

    @Override
    public BarChartSeriesGroup getToSeriesGroup() {
        return rhsGroup;
    }
}
