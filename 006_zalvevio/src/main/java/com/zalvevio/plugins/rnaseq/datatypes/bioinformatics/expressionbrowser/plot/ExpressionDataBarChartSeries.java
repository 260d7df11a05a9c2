/*
 * A bar chart series for one expression track: its name is the track's name, and its value at a
 * domain index is the chosen metric's expression value for that item's feature. Its group is
 * optional and may be null. Equality and hash code rest on the track alone, so two series for the
 * same track compare equal even with different metrics or groups.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot;

import com.zalvevio.api.clc.graphics.barchart.BarChartSeries;
import com.zalvevio.api.clc.graphics.barchart.BarChartSeriesGroup;
import com.zalvevio.api.clc.graphics.barchart.value.BarChartValue;
import com.zalvevio.api.clc.graphics.barchart.value.SimpleBarChartValue;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;
import com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.ExpressionMetric;

import java.util.List;

public class ExpressionDataBarChartSeries implements BarChartSeries {
    private final ExpressionBrowser.ExpressionTrackInfo expressionTrackInfo;
    private final List<? extends ExpressionBrowserBarChartDomainItem> domainItems;
    private final ExpressionMetric metric;
    private final ExpressionBrowserBarChartSeriesGroup group;

    public ExpressionDataBarChartSeries(
            ExpressionBrowser expressionBrowser,
            ExpressionBrowser.ExpressionTrackInfo expressionTrackInfo,
            List<? extends ExpressionBrowserBarChartDomainItem> domainItems, ExpressionMetric metric, ExpressionBrowserBarChartSeriesGroup group
    ) {
        this.expressionTrackInfo = expressionTrackInfo;
        this.domainItems = domainItems;
        this.metric = metric;
        this.group = group;
    }

    @Override
    public String getName() {
        return getName(expressionTrackInfo);
    }

    @Override
    public BarChartSeriesGroup getGroup() {
        return group;
    }

    @Override
    public BarChartValue getValue(int domainItemIndex) throws IndexOutOfBoundsException {
        // An out-of-range domain index throws IndexOutOfBoundsException from the list lookup.
        ExpressionBrowserBarChartDomainItem domainItem = domainItems.get(domainItemIndex);
        int featureIndex = domainItem.getFeatureIndex();
        double value = metric.getExpressionValue(expressionTrackInfo, featureIndex);
        // NaN or infinite values yield null instead of a bar value, so the chart gets no value for
        // that bar.
        if (Double.isFinite(value)) {
            return new SimpleBarChartValue(value);
        }
        return null;
    }

    /**
     * Static so that a series name can be derived from a track without building a series. It is
     * the same name the state class compares against factor values.
     */
    public static String getName(ExpressionBrowser.ExpressionTrackInfo expressionTrackInfo) {
        return expressionTrackInfo.getName();
    }

    @Override
    public int hashCode() {
        return expressionTrackInfo.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ExpressionDataBarChartSeries) {
            ExpressionDataBarChartSeries that = (ExpressionDataBarChartSeries) obj;
            return this.expressionTrackInfo.equals(that.expressionTrackInfo);
        } else {
            return false;
        }
    }
}
