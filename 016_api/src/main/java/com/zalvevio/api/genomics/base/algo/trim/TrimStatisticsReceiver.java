/*
 * Produces a TrimStatistics result when finish is called.
 */
package com.zalvevio.api.genomics.base.algo.trim;

public interface TrimStatisticsReceiver {

    public TrimStatistics finish();
}
