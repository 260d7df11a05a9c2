/*
 * Supplies ExpressionBrowserImpl instances in two ways: create forwards its inputs to the full
 * constructor, which may throw AlgoWarningException or InterruptedException, and getResolvables
 * registers the class for resolving stored value objects. Each of the two resolvers pairs one
 * value-object class with an ExpressionBrowserImpl built by the no-argument constructor, so both
 * stored value classes resolve to the same implementation.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowserFactory;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.rnaseq.ExpressionBrowserValue;
import com.zalvevio.data.bioinformatics.rnaseq.ExpressionBrowserValue2;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Collection;
import java.util.List;

public final class ExpressionBrowserFactoryImpl extends ExpressionBrowserFactory {
    @Override
    public ExpressionBrowser create(List<ExpressionData> expressionData,
                                    MetadataTable metadata,
                                    List<StatisticalComparison> statisticalComparisons,
                                    Tabular annotationTable,
                                    AlgoMessenger algoMessenger,
                                    Activity activity) throws AlgoWarningException, InterruptedException {
        // All arguments are passed through unchanged, and any exception from the constructor
        // propagates to the caller.
        return new ExpressionBrowserImpl(expressionData, metadata, statisticalComparisons, annotationTable, algoMessenger, activity);
    }

    public static Collection<Resolvable> getResolvables() {
        // List.of gives an unmodifiable list of the two resolvers. getReplaceable builds a new
        // instance on every call instead of sharing one.
        return List.of(new Resolvable() {
                           @Override
                           public Replaceable getReplaceable() {
                               return new ExpressionBrowserImpl();
                           }

                           @Override
                           public Class<?> getValueObjectClass() {
                               return ExpressionBrowserValue.class;
                           }
                       },
                       new Resolvable() {
                           @Override
                           public Replaceable getReplaceable() {
                               return new ExpressionBrowserImpl();
                           }

                           @Override
                           public Class<?> getValueObjectClass() {
                               return ExpressionBrowserValue2.class;
                           }
                       });
    }
}
