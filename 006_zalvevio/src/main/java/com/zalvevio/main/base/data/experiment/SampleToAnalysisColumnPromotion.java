/*
 * Moves one per-sample column into a single analysis column of the experiment. promoteSamplesOf
 * gathers that column from every sample and merges the columns with ColumnMerger. It stores the
 * merged column under the analysis key and column enum, then removes the column from each sample.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.Experiments;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SetupExperimentColumnPromotion;

import java.util.ArrayList;
import java.util.List;

public final class SampleToAnalysisColumnPromotion<T>
    implements SetupExperimentColumnPromotion
{
    private final SampleColumnEnum<T> sampleColumnEnum;
    private final AnalysisKey analysisKey;
    private final CustomColumnEnum<T> analysisColumnEnum;

    public SampleToAnalysisColumnPromotion( SampleColumnEnum<T> sampleColumnEnum, AnalysisKey analysisKey,
        CustomColumnEnum<T> analysisColumnEnum )
    {
        this.sampleColumnEnum = sampleColumnEnum;
        this.analysisKey = analysisKey;
        this.analysisColumnEnum = analysisColumnEnum;
    }

    public void promoteSamplesOf( Experiment experiment, Activity activity )
        throws InterruptedException
    {
        List<ExperimentalSample> samples = experiment.getSamples();
        List<Column<T>> columns = new ArrayList<Column<T>>( samples.size() );
        for( ExperimentalSample sample : samples )
        {
            columns.add( sample.<T>getSampleColumn( sampleColumnEnum ) );
        }
        // If ColumnMerger throws MergeException, it is caught and ignored, and the samples keep
        // their columns.
        try
        {
            final Pair<Column<T>, Cleanupable> pair = ColumnMerger.merge( columns, activity );
            Experiments.putAnalysisColumn( experiment, analysisKey, analysisColumnEnum, pair.left() );
            // The Cleanupable that comes with the merged column is run only after the column has
            // been stored in the experiment.
            pair.right().cleanup();
            for( ExperimentalSample sample : samples )
            {
                // The sample columns are removed only after the merged copy is stored, so the data
                // is not dropped before it has a new place.
                sample.removeSampleColumn( sampleColumnEnum );
            }
        }
        catch( ColumnMerger.MergeException e )
        {
            /* Not possible to promote */
        }
    }
}
