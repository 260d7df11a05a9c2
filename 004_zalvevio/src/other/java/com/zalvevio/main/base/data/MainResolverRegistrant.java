/*
 * Supplies the persistence resolvables as one lazy iterator that runs, in order, through the
 * experiment factory's resolvables, the RNA-seq comparison resolvable, the microbial comparison
 * resolvable and the expression browser resolvables. No replacers are registered.
 */
package com.zalvevio.main.base.data;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.baseimplementation.Registrant;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.main.base.data.experiment.ExperimentFactoryImpl;
import com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.ExpressionBrowserFactoryImpl;
import com.zalvevio.plugins.rnaseq.datatypes.statisticalcomparisoncollection.RnaSeqComparisonCollectionFactory;

import java.util.Iterator;

import org.apache.commons.collections4.iterators.IteratorChain;

public final class MainResolverRegistrant implements Registrant {
  public static final int UNOBFUSCATED = 0;

  @Override
  public Iterator<Resolvable> getResolvables() {
    // The raw IteratorChain drains each iterator fully before moving to the next, so the order of
    // this array is the order of resolution.
    return new IteratorChain(new Iterator[]{ExperimentFactoryImpl.getResolvables().iterator(),
            IteratorTools.getSingletonIterator(RnaSeqComparisonCollectionFactory.createRNAseqResolvable()),
            IteratorTools.getSingletonIterator(RnaSeqComparisonCollectionFactory.createMicrobialResolvable()),
            ExpressionBrowserFactoryImpl.createResolvables().iterator()});
  }

  @Override
  public Iterator<Replacer<?>> getReplacers() {
    // Returns an empty iterator because this registrant contributes resolvables only.
    return IteratorTools.getEmptyIterator();
  }
}
