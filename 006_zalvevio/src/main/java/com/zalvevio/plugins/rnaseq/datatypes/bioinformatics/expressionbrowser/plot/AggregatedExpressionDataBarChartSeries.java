/*
 * Builds one bar chart series whose value at each feature summarises a metric across a set of
 * expression tracks. Each bar spans the lowest to the highest finite value, with a vertical marker
 * at their mean. The series is identified by the metadata values it was built for. Its name comes
 * from ExpressionBrowserBarChartSeriesGroup, so a series and a group built from the same values
 * get the same joined name.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot;

import com.zalvevio.api.clc.graphics.barchart.BarChartSeries;
import com.zalvevio.api.clc.graphics.barchart.value.BarChartValue;
import com.zalvevio.api.clc.graphics.barchart.value.CompositeBarChartValue;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser.ExpressionTrackInfo;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser.MetadataValue;
import com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.ExpressionMetric;

import java.util.List;

import org.apache.commons.math3.stat.StatUtils;

public class AggregatedExpressionDataBarChartSeries implements BarChartSeries {
    private final List<? extends MetadataValue> groupValues;
    private final List<ExpressionTrackInfo> expressionTrackInfos;
    private final List<? extends ExpressionBrowserBarChartDomainItem> domainItems;
    private final ExpressionMetric metric;
    private final ExpressionBrowserBarChartSeriesGroup group;

    public AggregatedExpressionDataBarChartSeries(List<? extends MetadataValue> groupValues, List<ExpressionTrackInfo> expressionTrackInfos, List<? extends ExpressionBrowserBarChartDomainItem> domainItems, ExpressionMetric metric, ExpressionBrowserBarChartSeriesGroup group) {
        this.groupValues = groupValues;
        this.expressionTrackInfos = expressionTrackInfos;
        this.domainItems = domainItems;
        this.metric = metric;
        this.group = group;
    }

    @Override
    public String getName() {
        return getName(groupValues);
    }

    public List<? extends MetadataValue> getGroupValues() {
        return groupValues;
    }

    /**
     * Static so callers can work out a series name from metadata values without building the
     * series.
     */
    public static String getName(List<? extends MetadataValue> groupValues) {
        return ExpressionBrowserBarChartSeriesGroup.getName(groupValues);
    }

    /**
     * Reads the metric for the domain item's feature from every track and drops values that are
     * NaN or infinite. Returns null when no finite value is left; otherwise returns lower = min,
     * upper = max and marker = mean. Example: track values 2, NaN, 6 keep 2 and 6, giving lower 2,
     * upper 6 and marker 4. An index outside domainItems throws from the list lookup.
     */
    @Override
    public BarChartValue getValue(int domainItemIndex) throws IndexOutOfBoundsException {
        ExpressionBrowserBarChartDomainItem domainItem = domainItems.get(domainItemIndex);
        int featureIndex = domainItem.getFeatureIndex();
        double[] values = new double[expressionTrackInfos.size()];
        int finiteCount = 0;
        for(int i = 0; i < expressionTrackInfos.size(); ++i) {
            ExpressionTrackInfo expressionTrackInfo = expressionTrackInfos.get(i);
            double value = metric.getExpressionValue(expressionTrackInfo, featureIndex);
            values[i] = value;
            if(Double.isFinite(value)) {
                ++finiteCount;
            }
        }
        // The filtered copy is made only when at least one value is not finite. With no tracks at
        // all, both counts are zero, so this branch and its null return are skipped.
        if(finiteCount < expressionTrackInfos.size()) {
            if(finiteCount == 0) {
                return null;
            } else {
                double[] finiteValues = new double[finiteCount];
                int finiteIndex = 0;
                for(int i = 0; i < expressionTrackInfos.size(); ++i) {
                    double value = values[i];
                    if(Double.isFinite(value)) {
                        finiteValues[finiteIndex] = value;
                        ++finiteIndex;
                    }
                }
                values = finiteValues;
            }
        }
        // The statistics must see finite values only, because a single NaN or infinity would
        // spread into the mean and the bounds.
        double min = StatUtils.min(values);
        double max = StatUtils.max(values);
        double avg = StatUtils.mean(values);
        return CompositeBarChartValue.begin().lowerValue(min).upperValue(max).verticalMarker(avg).finish();
    }

    @Override
    public ExpressionBrowserBarChartSeriesGroup getGroup() {
        return group;
    }
}
