/*
 * Track session whose data is an int[][] read as int[] items, exposing the largest count sum.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.base.process.Activity;

public interface DistributionCountTrackSession extends PositionalTrackSession<int[][], int[]> {

    int getMaxCountSum(Activity activity) throws InterruptedException;

    Integer getMaxCountSumIfKnown();

}
