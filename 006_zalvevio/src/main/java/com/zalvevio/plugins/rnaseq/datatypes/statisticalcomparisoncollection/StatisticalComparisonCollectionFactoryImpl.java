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
 *
 * Factory to create StatisticalComparisonCollection data objects
 *
 * @see com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollection
 * @see com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison
 *
 */
public final class StatisticalComparisonCollectionFactoryImpl extends StatisticalComparisonCollectionFactory{

    /**
     * Build a StatisticalComparisonCollection object from scratch.
     * @param comparisonObjects - comparison objects to include.
     * @param activity - an activity for progress report. 
     * @return an instance of StatisticalComparisonCollectionImpl
     * @throws IncompatibleStatisticalComparisonException
     *  - if the input StatisticalComparisons are not compatible with each other or at all with a statistical comparison collection. 
     */
    @Override
    public StatisticalComparisonCollection createRNAseqComparisonCollection(Set<StatisticalComparison> comparisonObjects, Activity activity) throws IncompatibleStatisticalComparisonException, InterruptedException{
        // RNA-seq variant. The microbial variant below builds a different implementation from the
        // same inputs.
        return new StatisticalComparisonCollectionImpl(comparisonObjects, activity);
    }
    
    /**
     * Build a StatisticalComparisonCollection object from scratch. Creates a microbial collection, not used for RNA-seq.
     * @param comparisonObjects - comparison objects to include.
     * @param activity - an activity for progress report. 
     * @return an instance of StatisticalComparisonCollectionMGMImpl
     * @throws IncompatibleStatisticalComparisonException
     *  - if the input StatisticalComparisons are not compatible with each other or at all with a statistical comparison collection. 
     */
    public StatisticalComparisonCollection createMicrobialComparisonCollection(Set<StatisticalComparison> comparisonObjects, Activity activity) throws IncompatibleStatisticalComparisonException, InterruptedException{
        return new StatisticalComparisonCollectionMGMImpl(comparisonObjects, activity);
    }
    
    /**
     * Get the resolvable for use when loading by introspection
     * @return The resolvable for the collection
     */
    public static Resolvable getResolvableRNASeq(){
        // The loader fills the empty instance returned here. The value-object class must be the
        // one that belongs to that instance's type.
        return new Resolvable(){

            @Override
            public Replaceable getReplaceable() {
                // Built empty with the no-argument constructor. Its state is filled in when it is
                // loaded.
                return new StatisticalComparisonCollectionImpl();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return StatisticalComparisonCollectionObjectValue.class;
            }
            
        };
    }
    
    /**
     * Get the resolvable for use when loading by introspection
     * @return The resolvable for the collection
     */
    public static Resolvable getResolvableMGM(){
        // MGM counterpart of getResolvableRNASeq. Its replaceable and value-object class are
        // likewise a pair.
        return new Resolvable(){

            @Override
            public Replaceable getReplaceable() {
                return new StatisticalComparisonCollectionMGMImpl();
            }

            @Override
            public Class<?> getValueObjectClass() {
                // Fully qualified because a class with the same simple name in this package is the
                // RNA-seq value object used above.
                return com.zalvevio.plugins.otuclustering.rnaseq.StatisticalComparisonCollectionObjectValue.class;
            }
            
        };
    }
}
