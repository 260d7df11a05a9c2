/*
 * Collects error counts for a SnpModel over a region in two rounds. init clones origPar into par
 * and clears its counts. Each column filter builds a ProbTypeHelper over par and feeds it every
 * match and deletion. In round 1 it also adds per-site-type error counts, weighted by the helper's
 * type probabilities. getResult wraps par, and allDone merges its non-base counts back into
 * origPar.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteModel;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteType;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SnpModel;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilterFactory;

public class ProbCountFilterFactory implements ColumnFilterFactory {
    private SnpModel origPar;
    /**
     * Working clone made in init. Both the column filters' init and getResult read it, so the
     * factory's init must come first.
     */
    private SnpModel par;

    public ProbCountFilterFactory(SnpModel par) {
        this.origPar = par;
    }

    public void setMappingIndex(int index) {
    }

    public ColumnFilterFactory createCopy() {
        return new ProbCountFilterFactory(origPar);
    }

    private class AddCountPositionHandler implements ColumnFilter {
        private ProbTypeHelper helper;

        public AddCountPositionHandler() {
        }

        
        public void init(int pos, int index, int maxInsert, byte mainSymbol) {
            // A new helper is made for each column, so type probabilities never carry over from
            // the previous column.
            helper = new ProbTypeHelper(par);
            helper.init();
        }

        private void handle(PositionInfo info, int round) {
            helper.handle(info, round);

            if (round == 1) {
                // Five models: indexes 0 to 3 come from the read-oriented symbol for each of the
                // four symbol codes, and index 4 comes from symbol -1.
                SiteModel[] models = new SiteModel[5];
                for (byte i = 0; i < 4; ++i) {
                    models[i] = par.context.getModel(info, info.getReadOrientedSymbol(i));
                }
                models[4] = par.context.getModel(info, (byte)-1);

                int i = 0;
                // The index i pairs each site type, in par.siteTypes iteration order, with
                // helper.typeProbs at the same position.
                for (SiteType type : par.siteTypes) {
                    type.addErrorCounts(helper.typeProbs[i], models, info);

                    ++i;
                }
            }
        }

        public void handleMatch(PositionInfo info, int round) {
            handle(info, round);
        }

        
        public void handleDelete(PositionInfo info, int round) {
            handle(info, round);
        }

        
        public int getRoundCount() {
            return ProbCountFilterFactory.this.getRoundCount();
        }

        public void done(int round) {
            helper.done(round);
        }

        public boolean isDone() {
            // Always false, so this filter never signals done.
            return false;
        }
    }

    
    public int getRoundCount() {
        return 2;
    }

    
    public boolean requireOneGap() {
        return true;
    }

    
    public ColumnFilter createColumnFilter() {
        return new AddCountPositionHandler();
    }

    
    public void init(int start, int end, boolean skipLastInsert) {
        try {
            par = (SnpModel)origPar.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalArgumentException("Clone not supported");
        }
        
        par.clearCounts();
        
    }

    public class ProbResult implements IteratorResult {

        private SnpModel par;

        public ProbResult(SnpModel par) {
            this.par = par;
        }

        public void allDone() {
            origPar.addNonBaseCounts(par);
        }
    }

    
    public IteratorResult getResult() {
        return new ProbResult(par);
    }
}
