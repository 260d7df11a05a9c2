/*
 * Moves one sample column from every sample of an experiment into a single analysis column of that
 * experiment. The per-sample columns are merged with ColumnMerger. The result is stored under the
 * given analysis key and custom column, and the sample columns are removed only after a merge
 * succeeds. If the merge fails, nothing is stored and the samples keep their columns.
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

public final class SampleColumnPromoter<T> implements SetupExperimentColumnPromotion {
    private final SampleColumnEnum<T> sampleColumn;
    private final AnalysisKey analysisKey;
    private final CustomColumnEnum<T> customColumn;

    public SampleColumnPromoter(SampleColumnEnum<T> sampleColumn, AnalysisKey analysisKey, CustomColumnEnum<T> customColumn) {
        this.sampleColumn = sampleColumn;
        this.analysisKey = analysisKey;
        this.customColumn = customColumn;
    }

    @Override
    public void promoteSamplesOf(Experiment experiment, Activity parent) throws InterruptedException {
        final List<ExperimentalSample> samples = experiment.getSamples();
        // Columns are collected in sample order before merging.
        final List<Column<T>> columns = new ArrayList<Column<T>>(samples.size());
        for (ExperimentalSample sample : samples) {
            columns.add(sample.getSampleColumn(sampleColumn));
        }
        try {
            // The right side of the pair is cleaned up once the merged column has been stored. The
            // stored column itself is the left side.
            Pair<? extends Column<?>, ? extends Cleanupable> result = ColumnMerger.merge(columns, parent);
            Experiments.putAnalysisColumn(experiment, analysisKey, customColumn, (Column<T>)result.left());
            result.right().cleanup();
            // Removal comes after the store, so a failure before this point leaves the sample data
            // in place.
            for (ExperimentalSample sample : samples) {
                sample.removeSampleColumn(sampleColumn);
            }
        } catch (ColumnMerger.MergeException ignored) {
            // Ignored, but perhaps this should be logged
        }
    }
}
