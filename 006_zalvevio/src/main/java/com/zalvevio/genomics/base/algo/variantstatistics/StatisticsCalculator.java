/*
 * Counts how many variants in one chromosome's tracklet fall into each category of the given
 * categorizers. Every variant is passed to every categorizer and adds one to the category it
 * returns, in a map private to this item. flushResults then adds those counts into the map shared
 * across items.
 */
package com.zalvevio.genomics.base.algo.variantstatistics;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class StatisticsCalculator extends WorkItem {

    private VariantTracklet tracklet;

    private List<VariantCategorizer> categorizers;

    private Map<String, Long> localCounts;

    private Map<String, Long> globalCounts;

    private Activity activity;

    StatisticsCalculator(VariantTracklet tracklet, List<VariantCategorizer> categorizers, Map<String, Long> globalCounts, Activity activity) {

        this.globalCounts = globalCounts;

        this.tracklet = tracklet;

        this.categorizers = categorizers;

        this.activity = activity;

        // Every category starts at zero so doWork can increment without checks. Categories must be
        // distinct across the categorizers, since toMap rejects duplicate keys.
        localCounts = categorizers.stream()
                .flatMap(counter -> counter.getCategories().stream())
                .collect(Collectors.toMap(category -> category, category -> 0l));

    }


    @Override
    protected void doWork() throws AlgoException, InterruptedException {

        double variantCount = tracklet.getVariantCount();

        int processedVariants = 0;

        double totalProgress = 0;


        TrackCursor<Variant> cursor = tracklet.getCursor();
        while (cursor.hasNext()) {

            Variant variant = cursor.next().get();

            for (VariantCategorizer categorizer : categorizers) {
                String category = categorizer.categorize(variant);
                localCounts.put(category, localCounts.get(category) + 1);
            }

            // Progress and the stop check run once per 10000 variants; the final setProgress
            // covers the remainder.
            if (++processedVariants == 10000) {
                totalProgress += (double) processedVariants / variantCount;
                activity.setProgress(totalProgress);
                activity.checkStop();
                processedVariants = 0;
            }

        }

        activity.setProgress(1.0);

    }

    @Override
    protected void flushResults() throws AlgoException, InterruptedException {

        for (Map.Entry<String, Long> entry : localCounts.entrySet()) {
            String category = entry.getKey();
            // The shared map must already hold a count for each category, since the looked-up
            // value is unboxed before adding.
            globalCounts.put(category, globalCounts.get(category) + localCounts.get(category));
        }

    }

}
