/*
 * Base for connections drawn between bars to show a statistical comparison. The indicator and
 * description text both come from the criterion given at construction. No connection has a
 * direction; subclasses supply the endpoints.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot;

import com.zalvevio.api.clc.graphics.barchart.connections.BarChartConnection;
import com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot.statcomp.StatisticalComparisonCriterion;

public abstract class ExpressionBrowserBarChartConnection implements BarChartConnection {
    private final StatisticalComparisonCriterion criterion;

    public ExpressionBrowserBarChartConnection(StatisticalComparisonCriterion criterion) {
        this.criterion = criterion;
    }

    @Override
    public String getIndicator() {
        return criterion.getIndicator();
    }

    @Override
    public String getDescription() {
        return criterion.getDescription();
    }

    @Override
    public boolean hasDirection() {
        return false;
    }
}
