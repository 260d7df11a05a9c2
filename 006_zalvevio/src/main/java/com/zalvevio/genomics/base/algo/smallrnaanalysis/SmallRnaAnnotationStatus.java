/*
 * Collects per-sample and per-experiment annotation counts and turns them into history comment
 * text. Samples and experiments must be registered first, because the counting methods and
 * createHistoryCommentFor look them up and throw NullPointerException for an unknown key.
 * Registering an experiment also registers each of its samples. Annotated rows and reads
 * accumulate, while group counts are stored per grouping. The experiment comment reads the
 * annotated read totals from the sample stats, so sample reads should be recorded before it is
 * built.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna.Grouping;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;

import java.text.NumberFormat;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SmallRnaAnnotationStatus {

    private final Map<SmallRnaSample,SampleStats>      sampleStats      = new HashMap<SmallRnaSample,SampleStats>();
    private final Map<Experiment,ExperimentStats> experimentStats = new HashMap<Experiment,ExperimentStats>();
    /**
     * Formatter for the default locale, shared by all comments and used for every number.
     */
    private final NumberFormat                              nf = NumberFormat.getInstance();

    void registerSample(SmallRnaSample sample) {
        // Registering a sample a second time keeps its existing counts.
        if (!sampleStats.containsKey(sample))
            sampleStats.put(sample, new SampleStats(sample));
    }
    void registerExperiment(Experiment experiment) {
        // Unlike a sample, an experiment registered again gets fresh zero counts, while its
        // samples keep theirs. Each sample must be a SmallRnaSample, or the cast throws
        // ClassCastException.
        experimentStats.put(experiment, new ExperimentStats(experiment));
        for (ExperimentalSample sample : experiment.getSamples())
            registerSample((SmallRnaSample) sample);
    }

    /**
     * Adds one annotated row and readCount annotated reads; for example, calls with 5 and then 3
     * give 2 rows and 8 reads.
     */
    void registerAnnotatedRow(SmallRnaSample sample,int readCount) {
        sampleStats.get(sample).registerAnnotatedRow();
        sampleStats.get(sample).registerAnnotatedReads(readCount);
    }
    /**
     * Replaces any earlier count for the same grouping rather than adding to it.
     */
    void registerGroupCount(SmallRnaSample sample,Grouping grouping,int count) {
        sampleStats.get(sample).registerGroupCount(grouping, count);
    }
    void registerAnnotatedRow(Experiment experiment) {
        experimentStats.get(experiment).registerAnnotatedRow();
    }
    void registerGroupCount(Experiment experiment,Grouping grouping,int count) {
        experimentStats.get(experiment).registerGroupCount(grouping, count);
    }

    private static abstract class Stats {

        /**
         * An EnumMap, so comments list groupings in enum declaration order.
         */
        final Map<Grouping, Integer> groupCounts;
        /**
         * Total rows are read once from the sample or experiment when the stats are created.
         */
        final int rowCount;
        int annotatedRowCount;

        Stats(int rowCount) {
            this.rowCount = rowCount;
            groupCounts = new EnumMap<Grouping,Integer>(Grouping.class);
        }

        void registerGroupCount(Grouping grouping, int count) {
            groupCounts.put(grouping,count);
        }

        void registerAnnotatedRow() {
            annotatedRowCount++;
        }

        abstract String createHistoryComment(NumberFormat nf);
    }

    private final static class SampleStats extends Stats {
        private final int readCount;
        private int       annotatedReadCount;
        SampleStats(SmallRnaSample sample) {
            super(sample.getRowCount());
            readCount = sample.getCount();
        }
        void registerAnnotatedReads(int readCount) {
            annotatedReadCount += readCount;
        }
        @Override String createHistoryComment(NumberFormat nf) {
            return formatSampleComment(rowCount,readCount,annotatedRowCount,annotatedReadCount,groupCounts,nf);
        }

        private static String formatSampleComment(int smallRnaCount, int readCount, int annotatedCount, int annotatedReadCount, Map<Grouping,Integer> groupCounts, NumberFormat nf) {
            StringBuilder sb = new StringBuilder();
            sb.append("Annotated ");
            sb.append(nf.format(annotatedCount)).append(" of ").append(StringTools.getCountString(smallRnaCount,"small RNA",nf));
            sb.append(" (").append(nf.format(annotatedReadCount)).append(" of ").append(StringTools.getCountString(readCount,"read",nf)).append(").");
            for (Grouping g : groupCounts.keySet()) sb.append("\nGrouping by "+g+" resulted in "+StringTools.getCountString(groupCounts.get(g), "group", nf));
            return sb.toString();
        }
    }

    /**
     * Non-static, so it can read the outer sampleStats when it builds its comment.
     */
    private final class ExperimentStats extends Stats {
        private final Experiment experiment;
        ExperimentStats(Experiment experiment) {
            super(experiment.getRowCount());
            this.experiment = experiment;
        }
        @Override String createHistoryComment(NumberFormat nf) {
            // LinkedHashMap keeps the experiment's sample order in the comment.
            final Map<SmallRnaSample,Integer> annotatedReadCountsMap = new LinkedHashMap<SmallRnaSample,Integer>();
            for (ExperimentalSample sample : experiment.getSamples()) {
                // Each sample of the experiment needs stats here; registerExperiment registers all
                // of them.
                SampleStats stats = sampleStats.get(sample);
                annotatedReadCountsMap.put((SmallRnaSample)sample, stats.annotatedReadCount);
            }
            return formatExperimentComment(rowCount,annotatedRowCount,groupCounts,annotatedReadCountsMap,nf);
        }
        private String formatExperimentComment(int smallRnaCount,int annotatedCount,Map<Grouping,Integer> groupCounts,Map<SmallRnaSample,Integer> annotatedReadCounts,NumberFormat nf) {
            StringBuilder sb = new StringBuilder();
            sb.append("Annotated ");
            sb.append(nf.format(annotatedCount)).append(" of ").append(StringTools.getCountString(smallRnaCount,"small RNA",nf)).append(".");
            for (Grouping g : groupCounts.keySet()) sb.append("\nGrouping by "+g+" resulted in "+StringTools.getCountString(groupCounts.get(g), "group", nf));
            for (Map.Entry<SmallRnaSample,Integer> entry : annotatedReadCounts.entrySet()) {
                // Each sample gets an indented line with its annotated reads out of its total read
                // count.
                sb.append("\nSample ").append(entry.getKey().getName()).append(":\n  ");
                sb.append("annotated ").append(nf.format(entry.getValue())).append(" of ").append(StringTools.getCountString(entry.getKey().getCount(), "read", nf));
            }
            return sb.toString();
        }
    }
    
    public String createHistoryCommentFor(SmallRnaSample sample) {
        return sampleStats.get(sample).createHistoryComment(nf);
    }

    public String createHistoryCommentFor(Experiment experiment) {
        return experimentStats.get(experiment).createHistoryComment(nf);
    }
}
