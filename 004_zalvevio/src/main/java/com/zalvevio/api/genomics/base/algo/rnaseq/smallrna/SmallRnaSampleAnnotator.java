package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaGroupedSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;

/**
 * Groups the matches of a sample's features.
 *
 * <p>Data is fed via {@link #annotateSampleRow} and retrieved via {@link #getAnnotatedSample}.
 */
public interface SmallRnaSampleAnnotator
extends Cleanupable
{
    /**
     * Sets the input.
     * Must be performed before {@link #startAnnotatingSample} is called.
     *
     * @param input The input.
     * @param activity For providing feedback to the client and allowing it to abort computation.
     */
    void setInput(ClcObject input, Activity activity) throws InterruptedException;

    /**
     * Prepares for one sample. setInput must have been called first.
     */
    void startAnnotatingSample(final SmallRnaSample annotatedSample,
                               final Activity activity) throws InterruptedException;

    /**
     * Feeds one feature row of the sample. It is called after startAnnotatingSample and before
     * finishAnnotatingSample.
     */
    void annotateSampleRow(final SmallRnaSample sample,
                           final String featureId,
                           final int matchIndex);

    /**
     * Completes the sample once all of its rows have been fed.
     */
    void finishAnnotatingSample(
        final SmallRnaSample annotatedSample,
        final Activity activity,
        final ExpressionView.View view) throws InterruptedException;

    /**
     * Hands this annotator's results to output, with activity used for feedback and stopping.
     */
    void postOutput(final OutputHandler output,
                    final SmallRnaAnnotateAlgo algo,
                    final Activity activity) throws InterruptedException, AlgoException;

    /**
     * Retrieves the annotated sample.
     *
     * @return The annotated sample.
     */
    SmallRnaGroupedSample getAnnotatedSample();
}
