/*
 * Keeps hit and miss counters for single and paired reads and posts each miss message to the
 * output handler. Posting is capped per chromosome by chrErrorCount, which the factory resets; the
 * counters are never reset. The totals derive from the four counters.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;

/**
 * Reports errors and statistics back to the primer trim algorithm.
 */
public class ReportHandler {

    private final Algo algo;
    private final OutputHandler handler;
    private long hitSingleCount;
    private long missedSingleCount;
    private long hitPairCount;
    private long missedPairCount;
    /**
     * Counts messages posted since the last resetChrErrorCount, including the one notice that the
     * limit was reached.
     */
    private long chrErrorCount; // Avoids having a gazillion errors for the same issue
    private static final long ERROR_LIMIT = 100;

    public ReportHandler(Algo primerTrimAlgo, OutputHandler handler) {
        this.algo = primerTrimAlgo;
        this.handler = handler;
        hitSingleCount = 0;
        missedSingleCount = 0;
        hitPairCount = 0;
        missedPairCount = 0;
        chrErrorCount = 0;
    }

    public void resetChrErrorCount() {
        chrErrorCount = 0;
    }

    /**
     * The miss is always counted, even when its message is no longer posted because the limit was
     * hit.
     */
    public void logSingleMissed(String message) {
        missedSingleCount += 1;
        logMessage(message);
    }

    public void logPairMissed(String message) {
        missedPairCount += 1;
        logMessage(message);
    }

    /**
     * With a limit of 100, messages 1 to 100 are posted while the count runs from 0 to 99. The
     * 101st finds the count at exactly 100, so the limit notice is posted instead and the count
     * becomes 101. After that nothing is posted until the next reset.
     */
    private void logMessage(String message) {
        if (chrErrorCount < ERROR_LIMIT) {
            handler.postStatus(message, algo);
            chrErrorCount += 1;
        } else if (chrErrorCount == ERROR_LIMIT) {
            handler.postStatus("Number of invalid primer messages exceded for this chromosome", algo);
            chrErrorCount += 1;
        }
    }

    public void logSingleHit() {
        hitSingleCount += 1;
    }

    public void logPairHit() {
        hitPairCount += 1;
    }

    public long getHitPairCount() {
        return hitPairCount;
    }

    public long getHitSingleCount() {
        return hitSingleCount;
    }

    public long getMissedPairCount() {
        return missedPairCount;
    }

    public long getMissedSingleCount() {
        return missedSingleCount;
    }

    public long getMissedCount() {
        return getMissedSingleCount() + getMissedPairCount();
    }

    public long getHitCount() {
        return getHitSingleCount() + getHitPairCount();
    }

    /**
     * For example, 3 single misses, 2 paired misses, 10 single hits and 5 paired hits give a total
     * of 20.
     */
    public long getTotalCount() {
        return getMissedCount() + getHitCount();
    }
}
