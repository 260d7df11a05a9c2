/*
 * Gives a single shared factory for expression browsers. The factory's implementation class is
 * loaded by reflection from a fixed class name while this class is initialised. The create method
 * combines expression tracks, a metadata table, statistical comparisons and an annotation mapping
 * into one ExpressionBrowser, while reporting through a messenger and a progress activity.
 */
package com.zalvevio.api.main.base.data.expressionbrowser;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;

import java.util.List;

public abstract class ExpressionBrowserFactory {

    private static final String IMPL_CLASS = "com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.ExpressionBrowserFactoryImpl";

    /**
     * This is set during static initialisation. If loading fails, the AssertionError shows up as
     * an ExceptionInInitializerError on first use of the class, and later uses then fail with
     * NoClassDefFoundError.
     */
    private static final ExpressionBrowserFactory INSTANCE = createInstance();

    private static final ExpressionBrowserFactory createInstance() {
        try {
            // The named class must be on the classpath, extend this class and have a no-argument
            // constructor. A class of the wrong type causes a ClassCastException here, which the
            // catch does not handle.
            return (ExpressionBrowserFactory)Class.forName( IMPL_CLASS ).getDeclaredConstructor().newInstance();
        } catch ( ReflectiveOperationException e ) {
            throw new AssertionError( e );
        }
    }

    @SuppressWarnings( "unused" )
    public static final ExpressionBrowserFactory getInstance() {
        return INSTANCE;
    }

    public abstract ExpressionBrowser create(List<ExpressionData> expressionDataTracks, MetadataTable metadataTable, List<StatisticalComparison> statisticalComparisonList, Tabular annotationsMapping, AlgoMessenger messenger, Activity progress ) throws AlgoWarningException, InterruptedException;

}
