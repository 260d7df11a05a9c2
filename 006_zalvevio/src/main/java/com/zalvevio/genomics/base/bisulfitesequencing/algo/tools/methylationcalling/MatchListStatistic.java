/*
 * Holds long counters for pairs and reads at each filtering stage, and for reads split by
 * direction and by two-part CT/GA categories. Package code increments them one at a time while
 * filtering. Public code reads them, merges instances with add, and sums related categories on
 * demand through getters such as getReadsCT. Pair increments also raise the matching read counter
 * by two, so read totals include both reads of every pair counted.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

@SuppressWarnings("UnusedDeclaration")
public
class
MatchListStatistic
{
    /**
     * The first two letters of each category are the grouping used by the CT and GA getters; e.g.
     * forwardReadsCTGA counts toward getForwardReadsCT, getReadsCT and getReadsCTGA.
     */
    private
    long
            pairsTotal,
            pairsDuplicate,
            pairsNonSpecific,
            pairsProfiled,
            readsTotal,
            readsDuplicate,
            readsNonSpecific,
            readsFromBrokenPair,
            readsProfiled,
            pairsCT,
            pairsGA,
            forwardReadsCTCT,
            forwardReadsCTGA,
            forwardReadsGACT,
            forwardReadsGAGA,
            reverseReadsCTCT,
            reverseReadsCTGA,
            reverseReadsGACT,
            reverseReadsGAGA;

    /**
     * Adds every counter of the other instance into this one field by field, leaving the other
     * unchanged, so statistics from several filters can be merged into one total.
     */
    public
    void
    add(
            final
            MatchListStatistic
            someOtherMatchListStatistic
            )
    {
        this.pairsTotal += someOtherMatchListStatistic.pairsTotal;

        this.pairsDuplicate += someOtherMatchListStatistic.pairsDuplicate;

        this.pairsNonSpecific += someOtherMatchListStatistic.pairsNonSpecific;

        this.pairsProfiled += someOtherMatchListStatistic.pairsProfiled;

        this.readsTotal += someOtherMatchListStatistic.readsTotal;

        this.readsDuplicate += someOtherMatchListStatistic.readsDuplicate;

        this.readsNonSpecific += someOtherMatchListStatistic.readsNonSpecific;

        this.readsFromBrokenPair += someOtherMatchListStatistic.readsFromBrokenPair;

        this.readsProfiled += someOtherMatchListStatistic.readsProfiled;

        this.pairsCT += someOtherMatchListStatistic.pairsCT;

        this.pairsGA += someOtherMatchListStatistic.pairsGA;

        this.reverseReadsCTCT += someOtherMatchListStatistic.reverseReadsCTCT;

        this.reverseReadsCTGA += someOtherMatchListStatistic.reverseReadsCTGA;

        this.reverseReadsGACT += someOtherMatchListStatistic.reverseReadsGACT;

        this.reverseReadsGAGA += someOtherMatchListStatistic.reverseReadsGAGA;

        this.forwardReadsCTCT += someOtherMatchListStatistic.forwardReadsCTCT;

        this.forwardReadsCTGA += someOtherMatchListStatistic.forwardReadsCTGA;

        this.forwardReadsGACT += someOtherMatchListStatistic.forwardReadsGACT;

        this.forwardReadsGAGA += someOtherMatchListStatistic.forwardReadsGAGA;
    }//add

    public
    long
    getPairsTotal(
    )
    {
        return this.pairsTotal;
    }

    public
    long
    getPairsDuplicate(
    )
    {
        return this.pairsDuplicate;
    }

    public
    long
    getPairsNonSpecific(
    )
    {
        return this.pairsNonSpecific;
    }

    public
    long
    getPairsProfiled(
    )
    {
        return this.pairsProfiled;
    }

    public
    long
    getReadsTotal(
    )
    {
        return this.readsTotal;
    }

    public
    long
    getReadsDuplicate(
    )
    {
        return this.readsDuplicate;
    }

    public
    long
    getReadsNonSpecific(
    )
    {
        return this.readsNonSpecific;
    }

    public
    long
    getReadsFromBrokenPair(
    )
    {
        return this.readsFromBrokenPair;
    }

    public
    long
    getReadsProfiled(
    )
    {
        return this.readsProfiled;
    }

    public
    long
    getPairsCT(
    )
    {
        return this.pairsCT;
    }

    public
    long
    getPairsGA(
    )
    {
        return this.pairsGA;
    }

    /**
     * Sums both reverse categories whose first pair of letters is CT, whatever the second pair is.
     */
    public
    long
    getReverseReadsCT(
    )
    {
        return this.reverseReadsCTCT + this.reverseReadsCTGA;
    }

    public
    long
    getReverseReadsCTCT(
    )
    {
        return this.reverseReadsCTCT;
    }

    public
    long
    getReverseReadsCTGA(
    )
    {
        return this.reverseReadsCTGA;
    }

    public
    long
    getReverseReadsGA(
    )
    {
        return this.reverseReadsGACT + this.reverseReadsGAGA;
    }

    public
    long
    getReverseReadsGACT(
    )
    {
        return this.reverseReadsGACT;
    }

    public
    long
    getReverseReadsGAGA(
    )
    {
        return this.reverseReadsGAGA;
    }

    public
    long
    getForwardReadsCT(
    )
    {
        return this.forwardReadsCTCT + this.forwardReadsCTGA;
    }

    /**
     * Total CT reads across both directions; e.g. forward CTCT 3, forward CTGA 1, reverse CTCT 2
     * and reverse CTGA 0 give 6.
     */
    public
    long
    getReadsCT(
    )
    {
        return
                this.forwardReadsCTCT
                + this.forwardReadsCTGA
                + this.reverseReadsCTCT
                + this.reverseReadsCTGA
                ;
    }

    public
    long
    getForwardReadsCTCT(
    )
    {
        return this.forwardReadsCTCT;
    }

    /**
     * The same category in both directions, e.g. forward CTCT 3 plus reverse CTCT 2 gives 5.
     */
    public
    long
    getReadsCTCT(
    )
    {
        return   this.forwardReadsCTCT
                + this.reverseReadsCTCT
                ;
    }

    public
    long
    getForwardReadsCTGA(
    )
    {
        return this.forwardReadsCTGA;
    }

    public
    long
    getReadsCTGA(
    )
    {
        return
                this.forwardReadsCTGA
                + this.reverseReadsCTGA
                ;
    }

    public
    long
    getForwardReadsGA(
    )
    {
        return this.forwardReadsGACT + this.forwardReadsGAGA;
    }

    /**
     * Mirrors getReadsCT for the GA categories, summing all four GA counters of both directions.
     */
    public
    long
    getReadsGA(
    )
    {
        return   this.forwardReadsGACT
                + this.forwardReadsGAGA
                + this.reverseReadsGACT
                + this.reverseReadsGAGA;
    }

    public
    long
    getForwardReadsGACT(
    )
    {
        return this.forwardReadsGACT;
    }

    public
    long
    getReadsGACT(
    )
    {
        return
                this.forwardReadsGACT
                + this.reverseReadsGACT
                ;
    }

    public
    long
    getForwardReadsGAGA(
    )
    {
        return this.forwardReadsGAGA;
    }

    public
    long
    getReadsGAGA(
    )
    {
        return
                this.forwardReadsGAGA
                + this.reverseReadsGAGA
                ;
    }

    /**
     * Resets all 19 counters to zero so the instance can be reused for a new run.
     */
    void
    clear(
    )
    {
        this.pairsTotal = 0;
        this.pairsDuplicate = 0;
        this.pairsNonSpecific = 0;
        this.pairsProfiled = 0;
        this.readsTotal = 0;
        this.readsDuplicate = 0;
        this.readsNonSpecific = 0;
        this.readsFromBrokenPair = 0;
        this.readsProfiled = 0;
        this.pairsCT = 0;
        this.pairsGA = 0;
        this.reverseReadsCTCT = 0;
        this.reverseReadsCTGA = 0;
        this.reverseReadsGACT = 0;
        this.reverseReadsGAGA = 0;
        this.forwardReadsCTCT = 0;
        this.forwardReadsCTGA = 0;
        this.forwardReadsGACT = 0;
        this.forwardReadsGAGA = 0;
    }//clear

    /**
     * A pair counts as two reads, so after one pair and one single read readsTotal is 3 while
     * pairsTotal is 1.
     */
    void
    incrementPairsTotal(
    )
    {
        this.pairsTotal++;
        this.readsTotal += 2;
    }

    /**
     * Like the other pair increments, this keeps pair and read counts in the same two-to-one step.
     */
    void
    incrementPairsDuplicate(
    )
    {
        this.pairsDuplicate++;
        this.readsDuplicate += 2;
    }

    void
    incrementPairsNonSpecific(
    )
    {
        this.pairsNonSpecific++;
        this.readsNonSpecific += 2;
    }

    void
    incrementPairsProfiled(
    )
    {
        this.pairsProfiled++;
        this.readsProfiled += 2;
    }

    /**
     * The pair conversion counters have no read counterpart, unlike the stage counters for pairs.
     */
    void
    incrementPairsCT(
    )
    {
        this.pairsCT++;
    }

    void
    incrementPairsGA(
    )
    {
        this.pairsGA++;
    }

    /**
     * Single-read increments touch only the read counter, leaving the pair counts unaffected.
     */
    void
    incrementReadsTotal(
    )
    {
        this.readsTotal++;
    }

    void
    incrementReadsDuplicate(
    )
    {
        this.readsDuplicate++;
    }

    void
    incrementReadsNonSpecific(
    )
    {
        this.readsNonSpecific++;
    }

    void
    incrementReadsFromBrokenPair(
    )
    {
        this.readsFromBrokenPair++;
    }

    void
    incrementReadsProfiled(
    )
    {
        this.readsProfiled++;
    }

    /**
     * Direction and category counters change one per call and are not tied to the stage totals
     * above.
     */
    void
    incrementForwardReadsCTCT(
    )
    {
        this.forwardReadsCTCT++;
    }

    void
    incrementForwardReadsCTGA(
    )
    {
        this.forwardReadsCTGA++;
    }

    void
    incrementForwardReadsGACT(
    )
    {
        this.forwardReadsGACT++;
    }

    void
    incrementForwardReadsGAGA(
    )
    {
        this.forwardReadsGAGA++;
    }

    void
    incrementReverseReadsCTCT()
    {
        this.reverseReadsCTCT++;
    }

    void
    incrementReverseReadsCTGA(
    )
    {
        this.reverseReadsCTGA++;
    }

    void
    incrementReverseReadsGACT(
    )
    {
        this.reverseReadsGACT++;
    }

    void
    incrementReverseReadsGAGA(
    )
    {
        this.reverseReadsGAGA++;
    }
}//class
