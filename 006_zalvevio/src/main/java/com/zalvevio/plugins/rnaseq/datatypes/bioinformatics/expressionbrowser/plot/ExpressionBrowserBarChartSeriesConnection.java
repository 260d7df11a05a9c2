/*
 * Links two individual series at a single feature so a comparison result can be drawn between
 * their bars. The two sides are indices into the accessor's series list.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot;

import com.zalvevio.api.clc.graphics.barchart.connections.BarChartSeriesConnection;
import com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot.statcomp.StatisticalComparisonCriterion;

public class ExpressionBrowserBarChartSeriesConnection extends ExpressionBrowserBarChartConnection implements BarChartSeriesConnection {
    private final int domainItemIndex;
    private final int lhsSeriesIndex;
    private final int rhsSeriesIndex;

    public ExpressionBrowserBarChartSeriesConnection(StatisticalComparisonCriterion criterion, int domainItemIndex, int lhsSeriesIndex, int rhsSeriesIndex) {
        super(criterion);
        this.domainItemIndex = domainItemIndex;
        this.lhsSeriesIndex = lhsSeriesIndex;
        this.rhsSeriesIndex = rhsSeriesIndex;
    }

    /**
     * The from and to domain indices both return the one domainItemIndex, so the link always stays
     * within a single feature and never spans two features.
     */
    @Override
    public int getFromDomainItemIndex() {
        return domainItemIndex;
    }

    @Override
    public int getFromSeriesIndex() {
        return lhsSeriesIndex;
    }

    @Override
    public int getToDomainItemIndex() {
        return domainItemIndex;
    }

    @Override
    public int getToSeriesIndex() {
        return rhsSeriesIndex;
    }
}
