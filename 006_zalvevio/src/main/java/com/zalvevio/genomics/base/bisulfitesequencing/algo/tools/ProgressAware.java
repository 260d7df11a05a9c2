package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

/**
 * Defines objects that maintain a level of progress.<br>
 */
public interface ProgressAware {

    /**
     * The share of the work done so far, as a fraction of the whole.
     */
    double getProgress();
}
