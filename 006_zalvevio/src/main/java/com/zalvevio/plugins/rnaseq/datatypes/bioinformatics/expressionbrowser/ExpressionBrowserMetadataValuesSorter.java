/*
 * Orders metadata values by their names, using the shared StringSorter.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser;

import com.zalvevio.api.clc.util.string.StringSorter;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;

import java.util.Collection;
import java.util.List;

public class ExpressionBrowserMetadataValuesSorter {
    public static List<ExpressionBrowser.MetadataValue> getSorted(Collection<? extends ExpressionBrowser.MetadataValue> metadataValues) {
        return StringSorter.getSorted(metadataValues, m -> m.getName());
    }
}
