/*
 * Supplies statistical comparison collections and persistence resolvers in two variants: this
 * package's own collection for RNA-seq, and the MGM collection for microbial data. The factory
 * methods build a collection from a set of comparisons, reporting progress to the given Activity.
 * The two static methods each return a Resolvable that pairs an empty instance of one collection
 * type with the value-object class for that type.
 */
package com.zalvevio.plugins.rnaseq.datatypes.statisticalcomparisoncollection;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.IncompatibleStatisticalComparisonException;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollection;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollectionFactory;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.plugins.mgm.datatypes.StatisticalComparisonCollectionMGMImpl;

import java.util.Set;

/**
 * Same functionality as StatisticalComparisonCollectionFactory but it will return our local implementation
 * of StatisticalComparisonCollection.
 */
public final class RnaSeqComparisonCollectionFactory extends StatisticalComparisonCollectionFactory {

    /**
     * Overrides the base factory so that RNA-seq requests build this package's
     * StatisticalComparisonCollectionImpl instead of the base class's choice. Incompatible
     * comparisons or an interrupt show up as the declared exceptions.
     */
    @Override
    public StatisticalComparisonCollection createRNAseqComparisonCollection(Set<StatisticalComparison> comparisons, Activity ac) throws IncompatibleStatisticalComparisonException, InterruptedException {
        return new StatisticalComparisonCollectionImpl(comparisons, ac);
    }

    /**
     * The microbial counterpart. It builds the MGM implementation from the same inputs and
     * declares the same exceptions.
     */
    public StatisticalComparisonCollection createMicrobialComparisonCollection(Set<StatisticalComparison> comparisons, Activity ac) throws IncompatibleStatisticalComparisonException, InterruptedException {
        return new StatisticalComparisonCollectionMGMImpl(comparisons, ac);
    }

    public static Resolvable createRNAseqResolvable() {
        // Each call returns a new anonymous Resolvable. Its getReplaceable builds a fresh, empty
        // collection with the no-argument constructor, paired with this package's value-object
        // class.
        return new Resolvable() {
            @Override
            public Replaceable getReplaceable() {
                return new StatisticalComparisonCollectionImpl();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return StatisticalComparisonCollectionObjectValue.class;
            }
        };
    }

    public static Resolvable createMicrobialResolvable() {
        // Same shape as the RNA-seq resolver, but it pairs the MGM collection with the
        // value-object class from the otuclustering.rnaseq package.
        return new Resolvable() {
            @Override
            public Replaceable getReplaceable() {
                return new StatisticalComparisonCollectionMGMImpl();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return com.zalvevio.plugins.otuclustering.rnaseq.StatisticalComparisonCollectionObjectValue.class;
            }
        };
    }
}
