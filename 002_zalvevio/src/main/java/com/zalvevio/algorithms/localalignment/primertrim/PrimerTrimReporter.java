/*
 * Counts primer trim outcomes for single and paired reads and posts miss messages through the
 * output handler, with a cap on how many are posted. A hit only increments its counter, while a
 * miss increments its counter and tries to post the given status. The hit, miss and total sums are
 * derived from the four counters on each call.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;

public class PrimerTrimReporter
{
    private final Algo algo;
    private final OutputHandler outputHandler;

    private long hitSingleCount;
    private long missedSingleCount;
    private long hitPairedCount;
    private long missedPairedCount;
    /**
     * Messages posted since the last resetMessageCount, plus one once the limit notice has been
     * sent.
     */
    private long messageCount;

    public PrimerTrimReporter( final Algo algo, final OutputHandler outputHandler )
    {
        this.algo = algo;
        this.outputHandler = outputHandler;
        this.hitSingleCount = 0;
        this.missedSingleCount = 0;
        this.hitPairedCount = 0;
        this.missedPairedCount = 0;
        this.messageCount = 0;
    }

    /**
     * The hit and miss counters are left unchanged; only the message cap starts over.
     */
    public void resetMessageCount()
    {
        this.messageCount = 0;

    }

    public void recordMissedSingle( final String status )
    {
        this.missedSingleCount++;
        postLimitedStatus( status );

    }

    public void recordMissedPaired( final String status )
    {
        this.missedPairedCount++;
        postLimitedStatus( status );
    }

    private void postLimitedStatus( final String status )
    {
        // For example, calls made while messageCount is 0 to 99 post their status. The 101st call
        // posts the limit notice and raises the count to 101, and later calls post nothing until a
        // reset.
        if( this.messageCount < 100 )
        {
            this.outputHandler.postStatus( status, algo );
            this.messageCount++;
        }
        else if( this.messageCount == 100 )
        {
            this.outputHandler.postStatus( "Number of invalid primer messages exceded for this chromosome", algo );
            this.messageCount++;
        }
    }

    public void recordHitSingle()
    {
        this.hitSingleCount++;
    }

    public void recordHitPaired()
    {
        this.hitPairedCount++;
    }

    public long getHitPairedCount()
    {
        return this.hitPairedCount;
    }

    public long getHitSingleCount()
    {
        return this.hitSingleCount;
    }

    public long getMissedPairedCount()
    {
        return this.missedPairedCount;
    }

    public long getMissedSingleCount()
    {
        return this.missedSingleCount;
    }

    public long getMissedCount()
    {
        return this.getMissedSingleCount() + this.getMissedPairedCount();
    }

    public long getHitCount()
    {
        return this.getHitSingleCount() + this.getHitPairedCount();
    }

    public long getTotalCount()
    {
        return this.getMissedCount() + this.getHitCount();
    }

}
