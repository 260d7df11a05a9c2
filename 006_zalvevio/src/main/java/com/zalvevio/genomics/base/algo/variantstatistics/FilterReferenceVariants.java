/*
 * Builds a copy of one chromosome's variant tracklet that leaves out every variant whose sequence
 * alteration is a ReferenceSequenceAlteration. doWork streams the tracklet into a new tracklet
 * builder for the same chromosome. flushResults finishes that builder, adds the result to the
 * track builder shared by all items and deregisters it from the temporary object manager, so
 * flushResults must follow doWork.
 */
package com.zalvevio.genomics.base.algo.variantstatistics;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

class FilterReferenceVariants extends WorkItem {

    private VariantTracklet tracklet;

    private VariantTrackBuilder trackBuilder;

    private VariantTrackletBuilder trackletBuilder;

    private Activity activity;

    private TemporaryObjectManager tom;

    FilterReferenceVariants(VariantTracklet tracklet, VariantTrackBuilder trackBuilder, TemporaryObjectManager tom, Activity activity) {
        this.tracklet = tracklet;
        this.trackBuilder = trackBuilder;
        this.activity = activity;
        this.tom = tom;
    }


    @Override
    protected void doWork() throws AlgoException, InterruptedException {

        // The builder is created and registered for cleanup before the empty check, so a
        // chromosome with no variants still yields an empty tracklet in flushResults.
        trackletBuilder = VariantTrackStatistics.TRACK_FACTORY.createVariantTrackletBuilder(tracklet.getChromosome());
        tom.registerCleanupable(trackletBuilder);

        double variantCount = tracklet.getVariantCount();

        if (variantCount == 0) {
            return;
        }

        int processedVariants = 0;

        double totalProgress = 0;

        TrackCursor<Variant> cursor = tracklet.getCursor();
        while (cursor.hasNext()) {

            Variant variant = cursor.next().get();

            // Only reference alterations are dropped; every other variant is added unchanged, in
            // cursor order.
            if (!(variant.getSequenceAlteration() instanceof ReferenceSequenceAlteration)) {
                trackletBuilder.add(variant);
            }

            // Progress is reported and a stop request checked once per 10000 variants read,
            // counting kept and dropped variants alike.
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

        trackBuilder.add(trackletBuilder.finish());
        tom.deregisterCleanupable(trackletBuilder);

    }
}
