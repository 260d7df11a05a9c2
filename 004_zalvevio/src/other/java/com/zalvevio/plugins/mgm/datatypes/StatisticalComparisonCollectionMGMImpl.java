/*
 * Extends the RNA-seq statistical comparison collection as its MGM-abundance variant, reusing the
 * parent's storage and logic. Its overrides give the class key and the source, restore state only
 * from one stored-value type, and make sure copies and row subsets are created as this same
 * subclass.
 */
package com.zalvevio.plugins.mgm.datatypes;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.IncompatibleStatisticalComparisonException;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollection;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollectionMGM;
import com.zalvevio.plugins.otuclustering.rnaseq.StatisticalComparisonCollectionObjectValue;
import com.zalvevio.plugins.rnaseq.datatypes.statisticalcomparisoncollection.StatisticalComparisonCollectionImpl;

import java.io.ObjectStreamException;
import java.util.Set;

public final class StatisticalComparisonCollectionMGMImpl extends StatisticalComparisonCollectionImpl implements StatisticalComparisonCollectionMGM {
    public StatisticalComparisonCollectionMGMImpl() {
    }

    public StatisticalComparisonCollectionMGMImpl(StatisticalComparisonCollectionMGMImpl tccRnaSeqImpl) {
        super(tccRnaSeqImpl);
    }

    public StatisticalComparisonCollectionMGMImpl(Set<StatisticalComparison> statisticalComparisonSet, Activity activity) throws IncompatibleStatisticalComparisonException, InterruptedException {
        super(statisticalComparisonSet, activity);
    }

    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        try {
            if (obj instanceof StatisticalComparisonCollectionObjectValue) {
                super.restoreState(obj);
            }
        } catch (ObjectStreamException e) {
            // The ObjectStreamException is rethrown unchanged, so it propagates from restoreState
            // to the caller.
            throw passThrough(e);
        }
    }

    @Override
    protected ClcObject createObjectInner() {
        // The copy constructor is used so that copies stay of the MGM subtype.
        return new StatisticalComparisonCollectionMGMImpl(this);
    }

    @Override
    public String getClassKey() {
        return "statistical_comparison_collection_mgm";
    }

    @Override
    public StatisticalComparisonCollection.StatisticalComparisonSource getSource() {
        return StatisticalComparisonCollection.StatisticalComparisonSource.MGMAbundance;
    }

    @Override
    public StatisticalComparisonCollection createFromRows(int[] rows) {
        // An empty instance of this subclass is filled by the inherited updateSubCollection with
        // the selected rows, so the subset keeps the MGM source and class key.
        final StatisticalComparisonCollectionMGMImpl prc = new StatisticalComparisonCollectionMGMImpl();
        updateSubCollection(rows, prc);
        return prc;
    }

    private static ObjectStreamException passThrough(ObjectStreamException e) {
        // Returns the exception unchanged so the caller can rethrow it
        return e;
    }
}
