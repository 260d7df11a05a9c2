/*
 * Gives a single shared factory for comparison collections. It is loaded by reflection from a
 * fixed class name during static initialisation and builds either an RNA-seq collection or a
 * microbial collection from the same kind of input. Both builders take a set of comparisons and a
 * progress activity, and each may reject the set as incompatible or be interrupted.
 */
package com.zalvevio.api.main.base.data.statisticalcomparisoncollection;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;

import java.util.Set;

public abstract class StatisticalComparisonCollectionFactory {

    private static final String IMPL_CLASS = "com.zalvevio.plugins.rnaseq.datatypes.statisticalcomparisoncollection.StatisticalComparisonCollectionFactoryImpl";

    private static final StatisticalComparisonCollectionFactory INSTANCE = createInstance();

    private static final StatisticalComparisonCollectionFactory createInstance() {
        try {
            // Requires a subclass with a no-argument constructor. Any reflective failure becomes
            // an AssertionError while the class is being initialised.
            return (StatisticalComparisonCollectionFactory)Class.forName( IMPL_CLASS ).getDeclaredConstructor().newInstance();
        } catch ( ReflectiveOperationException e ) {
            throw new AssertionError( e );
        }
    }

    public static final StatisticalComparisonCollectionFactory getInstance() {
        return INSTANCE;
    }

    public abstract StatisticalComparisonCollection createRNAseqComparisonCollection( Set<StatisticalComparison> statisticalComparisons, Activity progress ) throws IncompatibleStatisticalComparisonException, InterruptedException;

    public abstract StatisticalComparisonCollection createMicrobialComparisonCollection( Set<StatisticalComparison> statisticalComparisons, Activity progress ) throws IncompatibleStatisticalComparisonException, InterruptedException;

}
