/*
 * Extends the shared init filter so that columns passing calcIsDone can add a base count to a
 * SnpModel. init runs the parent's setup, clones origPar into par, clears its base counts and
 * points the inherited context at the clone's. getResult wraps the parent's result. Its allDone
 * first merges the clone's base counts into origPar, then runs the parent's completion.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SnpModel;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantFilter;

import java.util.List;

public class ProbInitFilterFactory extends AbstractInitFilterFactory {
    private SnpModel origPar;
    private SnpModel par;

    public ProbInitFilterFactory(SnpModel par, List<VariantFilter> filterList, List<MappingVariant>[] fullSnpLists) {
        super(par.context, filterList, fullSnpLists);
        origPar = par;
    }

    
    public ColumnFilterFactory createCopy() {
        return new ProbInitFilterFactory(origPar, filterList, fullSnpLists);
    }

    
    public ColumnFilter createColumnFilter() {
        return new ProbInitFilter();
    }

    private class ProbInitFilter extends AbstractInitFilter {
        protected boolean calcIsDone(byte consensus, int total, int max, int second) {
            if (consensus == 4) {
                return false;
            }

            // The allowed disagreement grows with total. Up to 5 reads, all must agree. From 6 to
            // 10, one may differ. From 11 to 20, max must be at least total-2 and second at most
            // 1. Above 20, max must reach 90% and second at most 1+total/20, using integer
            // division; for example, total 40 needs max 36 and second 3 or less.
            if (total <= 5) {
                if (max < total) {
                    return false;
                }
            } else if (total <= 10) {
                if (max < total-1) {
                    return false;
                }
            } else if (total <= 20) {
                if (max < total-2 || second > 1) {
                    return false;
                }
            } else {
                if (max < total*0.9 || second > 1+(total/20)) {
                    return false;
                }
            }

            return true;
        }

        
        protected void addCountDone(byte consensus) {
            // Adds a weight of 1.0 to the simple site type of the consensus symbol in the working
            // clone, not in origPar.
            par.getSimpleSiteType(consensus).addBaseCount(1.0);
        }
    }

    
    public void init(int start, int end, boolean skipLastInsert) {
        super.init(start, end, skipLastInsert);

        try {
            par = (SnpModel)origPar.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalArgumentException("Clone not supported");
        }

        par.clearBaseCounts();
        // Repointed so the inherited code uses the clone's context rather than the one given to
        // the constructor.
        this.context = par.context;
    }

    public class ProbResult implements IteratorResult {

        private SnpModel par;
        private IteratorResult result;

        public ProbResult(SnpModel par, IteratorResult result) {
            this.par = par;
            this.result = result;
        }

        public void allDone() {
            origPar.addBaseCounts(par);
            result.allDone();
        }
    }

    
    public IteratorResult getResult() {
        return new ProbResult(par, super.getResult());
    }
}
