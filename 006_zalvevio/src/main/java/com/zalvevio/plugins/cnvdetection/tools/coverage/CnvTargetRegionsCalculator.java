/*
 * Computes per-base coverage rows for one chromosome of a read mapping, limited to that
 * chromosome's target features. doWork walks the features and gathers statistics for each one with
 * the match filter chosen by the two ignore flags. It feeds each summary into a coverage table
 * builder. flushResults then passes the built rows to the consumer and disposes the builder. The
 * builder is registered with the shared TemporaryObjectManager, so the manager's owner disposes it
 * even if flushResults never runs.
 */
package com.zalvevio.plugins.cnvdetection.tools.coverage;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.plugins.trs.algo.AmpliconSummary;
import com.zalvevio.plugins.trs.algo.TargetRegionStatisticsCollector;
import com.zalvevio.plugins.trs.algo.TargetRegionsStatisticsAlgo;
import com.zalvevio.plugins.trs.algo.TargetRegionsStatisticsCoverageTableBuilder;

import java.io.Serializable;
import java.util.function.Consumer;

final class CnvTargetRegionsCalculator extends WorkItem {

    private final FeatureTrack targetTrack;
    private final MatchTrack matchTrack;
    private final boolean ignoreNonSpecific;
    private final boolean ignoreBroken;
    private final Activity activity;
    private final TemporaryObjectManager tom;
    private final Chromosome chromosome;
    /**
     * Null until doWork runs; flushResults skips delivery while it is null.
     */
    private TargetRegionsStatisticsCoverageTableBuilder coverageTable;
    /**
     * Receives every row the builder produces when flushResults runs.
     */
    private Consumer<Serializable[]> resultConsumer;

    CnvTargetRegionsCalculator(FeatureTrack targetTrack, MatchTrack matchTrack, Chromosome chromosome, boolean ignoreNonSpecific, boolean ignoreBroken, TemporaryObjectManager tom, Activity activity, Consumer<Serializable[]> resultConsumer) {
        this.targetTrack = targetTrack;
        this.matchTrack = matchTrack;
        this.ignoreNonSpecific = ignoreNonSpecific;
        this.ignoreBroken = ignoreBroken;
        this.activity = activity;
        this.tom = tom;
        this.chromosome = chromosome;
        this.resultConsumer = resultConsumer;
    }


    @Override
    public void doWork() throws InterruptedException {
        // The reference sequence supplies both the table name and the symbol iterator the builder
        // walks.
        SymbolSource mainSequence = matchTrack.getReferenceSequence(chromosome);
        MatchList matchList = matchTrack.getTracklet(chromosome).asMatchList();
        FeatureTracklet ampliconTracklet = targetTrack.getTracklet(chromosome);
        TargetRegionStatisticsCollector stats = new TargetRegionStatisticsCollector(matchList, mainSequence, TargetRegionsStatisticsAlgo.getMatchFilter(ignoreNonSpecific, ignoreBroken));
        coverageTable = new TargetRegionsStatisticsCoverageTableBuilder(mainSequence.getName(), mainSequence.getSymbolIterator());
        tom.registerCleanupable(coverageTable);
        TrackCursor<Feature> cursor = ampliconTracklet.getCursor();
        try {
            while (cursor.hasNext()) {
                activity.checkStop();
                Feature f = new Feature(cursor.next().get());
                // Features of size zero are skipped and add no rows.
                if (f.getRegion().getSize() > 0) {
                    // Warnings from the statistics collector are discarded.
                    AmpliconSummary as = stats.consumeAmplicon(f, warning -> {
                    });
                    coverageTable.addAmpliconSummary(as);
                    // The summary is cleaned up once the builder has taken it.
                    as.cleanup();
                }
            }
        } finally {
            // The cursor is closed even when checkStop throws InterruptedException.
            cursor.close();
        }
    }

    @Override
    protected void flushResults() throws AlgoException, InterruptedException {
        if (coverageTable != null) {
            // Rows go to the consumer before the builder is disposed.
            coverageTable.flush(resultConsumer);
            tom.disposeCleanupable(coverageTable);
        }
    }
}
