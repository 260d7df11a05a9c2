/*
 * Keeps annotation counters per sample and per experiment across annotate steps and turns them
 * into history comment text. A sample or experiment must be registered before its counting calls,
 * because those calls look up an existing entry. Text formatting is delegated to static methods of
 * SmallRnaAnnotateAlgo with one shared NumberFormat. Experiment comments also read the annotated
 * read counts kept for their samples.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna.Grouping;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;

import java.text.NumberFormat;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Used for internal collection of status information and creation of summary
 * status reports after finished annotation.
 */
public final class SmallRnaAnnotationStatus {

    private final Map<SmallRnaSample, SampleStats> sampleStats;
    private final Map<Experiment, ExperimentStats> experimentStats;
    private final NumberFormat nf;

    public SmallRnaAnnotationStatus() {
        this.sampleStats = new HashMap<SmallRnaSample, SampleStats>();
        this.experimentStats = new HashMap<Experiment, ExperimentStats>();
        // Uses the default locale's number format for all comments built by this instance.
        this.nf = NumberFormat.getInstance();
    }

    /**
     * Collects (over several annotate steps) information about a sample processed
     * by the current annotate step.
     */
    void registerSample(SmallRnaSample parent) {
        // Inserts only when absent, so counts from earlier annotate steps survive a later
        // registration of the same sample.
        if (!sampleStats.containsKey(parent))
            sampleStats.put(parent, new SampleStats(parent));
    }

    void registerExperiment(Experiment poolExperiment) {
        // Replaces any existing stats for this experiment, restarting its counts. Its samples are
        // registered too, keeping their existing stats.
        experimentStats.put(poolExperiment, new ExperimentStats(poolExperiment));
        // The raw cast lets the sample list be iterated. Every sample must be a SmallRnaSample or
        // the inner cast fails.
        for (ExperimentalSample sample : (List<ExperimentalSample>) (List) poolExperiment.getSamples())
            registerSample((SmallRnaSample)sample);
    }

    /**
     * Each call adds one annotated row and adds the reads to a running total. For example, calls
     * with 5 and then 3 give 2 rows and 8 reads.
     */
    void registerAnnotatedRow(SmallRnaSample sample, int annotatedReadCount) {
        sampleStats.get(sample).registerAnnotatedRow();
        sampleStats.get(sample).registerAnnotatedReads(annotatedReadCount);
    }

    void registerGroupCount(SmallRnaSample sample, Grouping grouping, int count) {
        sampleStats.get(sample).registerGroupCount(grouping, count);
    }

    /**
     * Collects information per experiment.
     */
    void registerAnnotatedRow(Experiment experiment) {
        experimentStats.get(experiment).registerAnnotatedRow();
    }

    void registerGroupCount(Experiment experiment, Grouping grouping, int count) {
        experimentStats.get(experiment).registerGroupCount(grouping, count);
    }

    // ----------------------------------------------------------------
    // Generic stats
    // ----------------------------------------------------------------
    private static abstract class Stats {

        final Map<Grouping, Integer> groupCounts;
        final int rowCount;
        int annotatedRowCount;

        Stats(int rowCount) {
            this.rowCount = rowCount;
            // EnumMap keeps groupings in enum declaration order when they are formatted.
            this.groupCounts = new EnumMap<Grouping, Integer>(Grouping.class);
        }

        /**
         * Overwrites rather than sums, so the last count for a grouping wins. Registering 4 and
         * then 7 leaves 7.
         */
        void registerGroupCount(Grouping grouping, int count) {
            groupCounts.put(grouping, count);
        }

        void registerAnnotatedRow() {
            ++annotatedRowCount;
        }

        abstract String createHistoryComment(NumberFormat nf);
    }

    private static final class SampleStats extends Stats {

        private final int readCount;
        private int annotatedReadCount;

        /**
         * Row and read totals are fixed from the sample when its stats are created.
         */
        SampleStats(SmallRnaSample parent) {
            super(parent.getRowCount());
            this.readCount = parent.getCount();
        }

        void registerAnnotatedReads(int annotatedReadCount) {
            this.annotatedReadCount += annotatedReadCount;
        }

        @Override
        String createHistoryComment(NumberFormat nf) {
            final int localRowCount = rowCount;
            final int localReadCount = readCount;
            final int localAnnotatedRowCount = annotatedRowCount;
            final int localAnnotatedReadCount = annotatedReadCount;
            final Map<Grouping, Integer> localGroupings = groupCounts;
            return SmallRnaAnnotateAlgo.formatSampleComment(localRowCount, localReadCount, localAnnotatedRowCount, localAnnotatedReadCount, localGroupings, nf);
        }
    }

    /**
     * A non-static inner class, so it can read the enclosing sampleStats when it builds its
     * comment.
     */
    private final class ExperimentStats extends Stats {

        private final Experiment experiment;

        ExperimentStats(Experiment poolExperiment) {
            super(poolExperiment.getRowCount());
            this.experiment = poolExperiment;
        }

        @Override
        String createHistoryComment(NumberFormat nf) {
            final int localRowCount = rowCount;
            final int localAnnotatedRowCount = annotatedRowCount;
            final Map<Grouping, Integer> localGroupings = groupCounts;
            // Follows the experiment's own sample order. Each sample needs stats, which
            // registerExperiment creates for the samples it had at that time.
            Map<SmallRnaSample, Integer> localSampleAnnotatedReadCounts = new LinkedHashMap<SmallRnaSample, Integer>();
            for (ExperimentalSample sample : (List<ExperimentalSample>) (List) experiment.getSamples()) {
                SmallRnaSample smallRnaSample = (SmallRnaSample) sample;
                SampleStats sampleList = sampleStats.get(smallRnaSample);
                localSampleAnnotatedReadCounts.put(smallRnaSample, sampleList.annotatedReadCount);
            }
            return SmallRnaAnnotateAlgo.formatExperimentComment(localRowCount, localAnnotatedRowCount, localGroupings, localSampleAnnotatedReadCounts, nf);
        }
    }

    // ----------------------------------------------------------------
    // Other methods
    // ----------------------------------------------------------------
    /**
     * Generates history comment for a sample
     */
    public String createHistoryCommentFor(SmallRnaSample s) {
        // The sample must have been registered; the comment covers all steps counted so far.
        return sampleStats.get(s).createHistoryComment(nf);
    }

    /**
     * Generates history comment for an experiment,
     * using stats collected through the
     * <code>registerAnnotatedRow(SmallRnaSample, int)</code> in this class
     */
    public String createHistoryCommentFor(Experiment e) {
        return experimentStats.get(e).createHistoryComment(nf);
    }
}
