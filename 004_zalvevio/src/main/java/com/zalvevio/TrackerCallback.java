/*
 * Callback interface that hands an AlgoActivityTracker to its implementer.
 */
package com.zalvevio;

public interface TrackerCallback {
    public void accept(AlgoActivityTracker tracker);
}
