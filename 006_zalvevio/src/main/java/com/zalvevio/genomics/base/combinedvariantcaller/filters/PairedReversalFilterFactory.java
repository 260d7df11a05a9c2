/*
 * Gathers read-pair orientation statistics for a region and merges them into a shared global
 * observer, using the iterator callbacks rather than its column filter. init makes a fresh
 * per-region observer, and each scattered alignment start feeds its scattered local alignment into
 * it. getResult wraps that observer so that allDone folds it into globalObserver. The column
 * filter ignores every event and never reports done, and both the filter and the factory report
 * zero rounds.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.genomics.base.algo.variation.PairedReversalObserver;
import com.zalvevio.api.genomics.base.algo.variation.iterator.AlignmentInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.RequirementInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.ResultMatchListIterator;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.RegionColumnFilterFactory;

public class PairedReversalFilterFactory implements ColumnFilterFactory, RegionColumnFilterFactory, ResultMatchListIterator {
    /**
     * Per-region observer, which is null until init runs, so scatteredAlignmentStart must follow
     * init.
     */
    private PairedReversalObserver observer;

    /**
     * Shared by every copy made through createCopy. Each region's result is added to it in
     * allDone.
     */
    private PairedReversalObserver globalObserver;

    public PairedReversalFilterFactory(PairedReversalObserver globalObserver) {
        this.globalObserver = globalObserver;
    }

    
    public ColumnFilterFactory createCopy() {
        // Passes on the same globalObserver, so all copies report into one place while keeping
        // separate per-region observers.
        return new PairedReversalFilterFactory(globalObserver);
    }

    
    public int getRoundCount() {
        return 0;
    }

    
    public boolean requireOneGap() {
        return false;
    }

    
    public void setMappingIndex(int index) {
    }

    
    public ColumnFilter createColumnFilter() {
        return new PairedReversalFilter();
    }

    private static class PairedReversalFilter implements ColumnFilter {

        
        public void init(int pos, int index, int maxInsert, byte mainSymbol) {
        }

        
        public void handleMatch(PositionInfo info, int round) {
        }

        
        public void handleDelete(PositionInfo info, int round) {
        }

        
        public void done(int round) {
        }

        
        public int getRoundCount() {
            return 0;
        }

        
        public boolean isDone() {
            return false;
        }
    }

    
    public void init(int start, int end, boolean skipLastInsert) {
        observer = new PairedReversalObserver();
    }

    
    public void iterate(int start, int end, boolean skipLastInsert, Activity activity) throws InterruptedException, AlgoException {
    }

    
    public void basicAlignmentStart(AlignmentInfo info, int round) {
    }

    
    public void scatteredAlignmentStart(AlignmentInfo info, int round) {
        observer.observe(info.getScatteredLocalAlignment());
    }

    public RequirementInfo getScatteredAlignmentStartRequirements() {
        // Every scattered alignment start must be delivered, because the observer counts each one.
        // Basic starts are not needed, and their callback does nothing.
        return RequirementInfo.REQUIRED_EVERY_TIME;
    }

    
    public RequirementInfo getBasicAlignmentStartRequirements() {
        return RequirementInfo.NOT_REQUIRED;
    }

    private class PairedReversalResult implements IteratorResult {

        /**
         * Holds the observer captured when getResult ran, so a later init on the factory does not
         * change which observer gets merged.
         */
        private PairedReversalObserver observer;

        public PairedReversalResult(PairedReversalObserver observer) {
            this.observer = observer;
        }

        
        public void allDone() {
            globalObserver.observe(observer);
        }
    }

    
    public IteratorResult getResult() {
        return new PairedReversalResult(observer);
    }
}
