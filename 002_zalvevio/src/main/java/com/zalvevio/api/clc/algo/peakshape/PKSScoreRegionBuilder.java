/*
 * Declares a fluent builder whose configuration methods each return the builder for chaining, and
 * whose call runs the job and returns a single feature track. Besides inputs, regions and history,
 * it takes a filter object, window or resize filter settings and a minimum score threshold.
 */
package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public interface PKSScoreRegionBuilder extends Callable<FeatureTrack> {
    PKSScoreRegionBuilder name(String name);
    PKSScoreRegionBuilder input(List<PKSBoundedInput> inputs);
    PKSScoreRegionBuilder filter(final ClcObject filter);
    PKSScoreRegionBuilder filterWindow(final double[] kernel, final int nBins);
    PKSScoreRegionBuilder filterResize(final double[] outputSignal);
    PKSScoreRegionBuilder regions(FeatureTrack fTrk);
    PKSScoreRegionBuilder activity(Activity activity);
    PKSScoreRegionBuilder history(Algo history);
    PKSScoreRegionBuilder historyIgnoring(Algo history, Set<String> historyProcessIgnores);
    PKSScoreRegionBuilder minScore(double threshold);

    /**
     * As with Callable, but the only checked exception is InterruptedException.
     */
    @Override
    FeatureTrack call() throws InterruptedException;
}
