/*
 * One domain position per feature. The display name is looked up once from the browser in the
 * constructor and kept, so later renames in the browser are not seen by an existing item.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot;

import com.zalvevio.api.clc.graphics.barchart.BarChartDomainItem;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;

public class ExpressionBrowserBarChartDomainItem implements BarChartDomainItem {
    private final int featureIndex;
    private final String name;

    public ExpressionBrowserBarChartDomainItem(ExpressionBrowser expressionBrowser, int featureIndex) {
        this.featureIndex = featureIndex;
        this.name = expressionBrowser.getFeatureName(featureIndex);
    }

    @Override
    public String getName() {
        return name;
    }

    public int getFeatureIndex() {
        return featureIndex;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(featureIndex);
    }

    /**
     * Equality and hashCode use only the feature index, so two items for the same index are equal
     * even if they came from different browsers or hold different names.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ExpressionBrowserBarChartDomainItem) {
            ExpressionBrowserBarChartDomainItem that = (ExpressionBrowserBarChartDomainItem) obj;
            return featureIndex == that.featureIndex;
        } else {
            return false;
        }
    }
}
