/*
 * Supplies this module's resolvables as one iterator that chains, in order, the experiment
 * factory's resolvables, the RNA-Seq and MGM statistical comparison collection resolvables, and
 * the expression browser's resolvables. It contributes no replacers.
 */
package com.zalvevio.main.base.data;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.baseimplementation.ResolverRegistrant;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.main.base.data.experiment.ExperimentFactoryImpl;
import com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.ExpressionBrowserFactoryImpl;
import com.zalvevio.plugins.rnaseq.datatypes.statisticalcomparisoncollection.StatisticalComparisonCollectionFactoryImpl;

import java.util.Iterator;

import org.apache.commons.collections4.iterators.IteratorChain;

public final class MainResolverRegistrant implements ResolverRegistrant {

    @Override
    public Iterator<Resolvable> getResolvables() {
        // IteratorChain is used raw and walks each iterator in turn, finishing one before starting
        // the next.
        return new IteratorChain(
                ExperimentFactoryImpl.getResolvables().iterator(),
                IteratorTools.getSingletonIterator(StatisticalComparisonCollectionFactoryImpl.getResolvableRNASeq()),
                IteratorTools.getSingletonIterator(StatisticalComparisonCollectionFactoryImpl.getResolvableMGM()),
                ExpressionBrowserFactoryImpl.getResolvables().iterator()
        );
    }

    @Override
    public Iterator<Replacer<?>> getReplacers() {
        return IteratorTools.getEmptyIterator();
    }
}
