/*
 * Names a group of series by a list of metadata values, which may be nested under a parent group
 * (null when there is none). The group's name joins its values' names in list order with " - ".
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot;

import com.zalvevio.api.clc.graphics.barchart.BarChartSeriesGroup;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser.MetadataValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ExpressionBrowserBarChartSeriesGroup implements BarChartSeriesGroup {
    private final List<? extends MetadataValue> groupValues;
    private final ExpressionBrowserBarChartSeriesGroup parentGroup;

    public ExpressionBrowserBarChartSeriesGroup(List<? extends MetadataValue> groupValues, ExpressionBrowserBarChartSeriesGroup parentGroup) {
        this.groupValues = groupValues;
        this.parentGroup = parentGroup;
    }

    public List<? extends MetadataValue> getGroupValues() {
        return groupValues;
    }

    @Override
    public String getName() {
        return getName(groupValues);
    }

    @Override
    public ExpressionBrowserBarChartSeriesGroup getParentGroup() {
        return parentGroup;
    }

    /**
     * hashCode and equals depend only on groupValues, not on parentGroup, so groups with equal
     * values under different parents compare equal.
     */
    @Override
    public int hashCode() {
        return groupValues.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ExpressionBrowserBarChartSeriesGroup) {
            ExpressionBrowserBarChartSeriesGroup that = (ExpressionBrowserBarChartSeriesGroup)obj;
            return groupValues.equals(that.groupValues);
        } else {
            return false;
        }
    }

    /**
     * Example: values named "Male" and "Adult" give "Male - Adult"; a single value gives just its
     * own name.
     */
    public static String getName(List<? extends MetadataValue> groupValues) {
        List<String> groupNames = new ArrayList<>(groupValues.size());
        for(MetadataValue groupValue : groupValues) {
            groupNames.add(groupValue.getName());
        }
        return getNameByGroupNames(groupNames);
    }

    public static String getNameByGroupNames(List<String> groupNames) {
        return StringUtils.join(groupNames, " - ");
    }
}
