/*
 * Declares a fluent builder whose configuration methods each return the builder for chaining, and
 * whose call runs the job and returns a list of graphlet tracks. Extraction is set either around a
 * center or by resizing.
 */
package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public interface PKSSaveGraphletBuilder extends Callable<List<GraphletTrack>> {
    PKSSaveGraphletBuilder name(String name);
    PKSSaveGraphletBuilder input(List<PKSBoundedInput> inputs);
    PKSSaveGraphletBuilder input(List<PKSBoundedInput> inputs, List<PKSBoundedInputType> inputTypes);
    PKSSaveGraphletBuilder extractAroundCenter(final int preLength, final int postLength);
    PKSSaveGraphletBuilder extractResize(final int length);
    PKSSaveGraphletBuilder regions(FeatureTrack fTrk);
    PKSSaveGraphletBuilder activity(Activity activity);
    PKSSaveGraphletBuilder history(Algo history);
    PKSSaveGraphletBuilder historyIgnoring(Algo history, Set<String> historyProcessIgnores);

    /**
     * Redeclares call so that the only checked exception callers must handle is
     * InterruptedException.
     */
    @Override
    List<GraphletTrack> call() throws InterruptedException;
}
