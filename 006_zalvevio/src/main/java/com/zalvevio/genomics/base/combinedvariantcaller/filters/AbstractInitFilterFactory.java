/*
 * Column filters that decide over two rounds which columns have a settled consensus. In round 0
 * each filter tallies symbols at its column, then done picks the consensus and asks the subclass
 * through calcIsDone. Filters finishing round 0 are chained through outerLastFilter and
 * innerLastFilter, so a sub-position column is judged against its neighbour and can reset earlier
 * ones. In round 1 done columns add base counts to the context's site models and report through
 * addCountDone.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteModel;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantFilter;

import java.util.List;

public abstract class AbstractInitFilterFactory extends AbstractVariantFilterFactory {
    protected ErrorContext originalContext;
    protected ErrorContext context;
    /**
     * Most recent filter whose done(0) found a nonzero total; the next such filter links to it as
     * its predecessor.
     */
    private AbstractInitFilter outerLastFilter;

    public AbstractInitFilterFactory(ErrorContext context, List<VariantFilter> filterList, List<MappingVariant>[] fullSnpLists)
    {
        super(filterList, fullSnpLists);
        this.originalContext = context;
    }

    @Override
    public int getRoundCount()
    {
        return 2;
    }

    @Override
    public boolean requireOneGap()
    {
        return true;
    }

    /**
     * One instance per column, identified by position and subPosition; counts uses slots 0 to 4
     * for symbols and slot 5 for gaps.
     */
    protected abstract class AbstractInitFilter implements ColumnFilter {
        private byte mainSymbol;
        private byte consensus;
        private boolean isDone;
        private int[] counts;
        private AbstractInitFilter innerLastFilter;
        private int position;
        private int subPosition;

        public AbstractInitFilter() {
            this.counts = new int[6];
        }

        @Override
        public void init(int position, int subPosition, int maxInsert, byte mainSymbol)
        {
            this.position = position;
            this.subPosition = subPosition;
            this.mainSymbol = mainSymbol;
            // A reused filter starts empty, and if it was the factory's last finished filter that
            // reference is dropped, so it cannot later be linked to itself.
            for (int i = 0; i < this.counts.length; i++) this.counts[i] = 0;
            this.isDone = false;
            if (AbstractInitFilterFactory.this.outerLastFilter == this)
                AbstractInitFilterFactory.this.outerLastFilter = null;
            this.innerLastFilter = null;
        }

        protected void handle(PositionInfo info, int round)
        {
            byte symbol = info.getAlternativeSymbol2();
            // Symbol -2 is skipped in both rounds, so it affects neither the tally nor the site
            // models.
            if (symbol == -2) return;
            if (round == 0) {
                int symbolIndex;
                // Gaps are counted in the last slot
                if (-1 == symbol)
                    symbolIndex = 5;
                else
                    symbolIndex = symbol;
                this.counts[symbolIndex]++;
            }
            else if (isDone) {
                // After round 0 only done columns contribute: the site model is chosen by the
                // consensus and the observed symbol is counted once, both in read orientation.
                SiteModel siteModel = AbstractInitFilterFactory.this.context.getModel(info, info.getReadOrientedSymbol(this.consensus));
                siteModel.addBaseCount(info.getReadOrientedSymbol(symbol), 1.0);
            }
        }

        @Override
        public void handleMatch(PositionInfo info, int round)
        {
            handle(info,round);
        }

        @Override
        public void handleDelete(PositionInfo info, int round)
        {
            handle(info,round);
        }

        protected abstract boolean calcIsDone(byte consensus, int total, int max, int second);

        protected abstract void addCountDone(byte symbol);

        public int getPosition()
        {
            return this.position;
        }

        @Override
        public void done(int round)
        {
            if (round == 0) {
                int total = 0;
                int max = 0;
                int second = 0;
                byte consensusIndex = 0;
                for (byte j = 0; j < this.counts.length; j++) {
                    // Using >= lets a later slot win a tie, so gaps beat a symbol with equal
                    // count: counts {3,0,0,0,0,3} give max 3, second 3 and consensus -1.
                    if (this.counts[j] >= max) {
                        second = max;
                        max = this.counts[j];
                        consensusIndex = j;
                    } else if (this.counts[j] > second)
                        second = this.counts[j];
                    total += this.counts[j];
                }
                // A column with no counted symbols stays not done and is not added to the chain.
                if (total == 0) return;
                if (5 == consensusIndex)
                    this.consensus = -1;
                else
                    this.consensus = consensusIndex;
                this.innerLastFilter = AbstractInitFilterFactory.this.outerLastFilter;
                AbstractInitFilterFactory.this.outerLastFilter = this;

                if (this.innerLastFilter != null) {
                    int deltaPos = getPosition()-this.innerLastFilter.getPosition();
                    int deltaSubPos = this.subPosition-this.innerLastFilter.subPosition;
                    // A predecessor stays linked only at the same or previous position; at the
                    // same position its subPosition must be exactly one lower, or any higher value
                    // when this filter has subPosition -1. For example (10,-1) then (10,0) keeps
                    // the link.
                    boolean areNotMainPositionNeighbours = deltaPos != 1 && deltaPos != 0;
                    boolean areIllegalSubPositionNeighbours = (deltaPos==0) &&
                            (deltaSubPos == 0 || deltaSubPos > 1 ||
                             (this.subPosition!=-1 && deltaSubPos < 0));
                    if (areNotMainPositionNeighbours || areIllegalSubPositionNeighbours)
                        this.innerLastFilter = null;
                }

                // For subPosition 1 or above, calcIsDone is consulted only when the predecessor is
                // missing or already done.
                if (this.consensus == this.mainSymbol && (this.subPosition < 1 ||
                        this.innerLastFilter == null || this.innerLastFilter.isDone))
                    this.isDone = calcIsDone(this.consensus, total, max, second);
                if (!this.isDone) {
                    boolean doAllInserts = false;
                    AbstractInitFilter f = this.innerLastFilter;
                    // Walks back until after a filter with subPosition -1; if any filter on the
                    // way is not done, every linked predecessor with subPosition 0 or more is
                    // reset to not done.
                    while (f != null) {
                        if (!f.isDone) {
                            doAllInserts = true;
                            break;
                        }
                        if(f.subPosition == -1) break;
                        f = f.innerLastFilter;
                    }
                    if (doAllInserts) {
                        f = this.innerLastFilter;
                        while (f != null && f.subPosition >=0) {
                            f.isDone = false;
                            // A filter linked to itself would loop forever, so this is treated as
                            // unrecoverable.
                            if (f == f.innerLastFilter)
                                throw new RuntimeException("An unrecoverable error has been detected. If you would like to submit a bug report, please press the 'Submit Error...' button below.");
                            f = f.innerLastFilter;
                        }
                    }
                    return;
                }
            } else if (this.isDone)
                addCountDone(this.consensus);
            else {
                // A column not done after round 0 becomes done only if its round-0 tally was
                // empty.
                for (int i = 0; i < this.counts.length; i++) {
                    if (this.counts[i] != 0)
                        return;
                }
                this.isDone = true;
            }
        }

        @Override
        public int getRoundCount() {
            return AbstractInitFilterFactory.this.getRoundCount();
        }

        @Override
        public boolean isDone() {
            return this.isDone;
        }

    }

    @Override
    public void init(int start, int end, boolean skipLastInsert)
    {
        super.init(start,end,skipLastInsert);
        // Clears the chain so filters of a new range never link to one from the previous range.
        this.outerLastFilter = null;
    }
}
