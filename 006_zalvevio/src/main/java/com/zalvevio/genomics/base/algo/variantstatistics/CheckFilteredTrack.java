/*
 * Checks one chromosome's filtered tracklet against its input tracklet. doWork gathers the
 * sequence alterations of each tracklet into a hash set, removes the input's alterations from the
 * filtered set, and records whether anything is left over. flushResults then publishes that
 * outcome to a SingleBool shared by all such items, so it relies on doWork having run first.
 * Progress is split between the two scans in proportion to their variant counts.
 */
package com.zalvevio.genomics.base.algo.variantstatistics;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.math.misc.SingleBool;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.HashSet;
import java.util.Set;

/**
 * Compares the variants of a filtered track to the input track in order to determine whether there are any variants in
 * the filtered track which are not in the input track, corresponding to a faulty filtered track.
 */
class CheckFilteredTrack extends WorkItem {

    private VariantTracklet tracklet;

    private VariantTracklet filteredTracklet;

    private Activity activity;

    private boolean isValid = true;

    private SingleBool globalIsValid;

    CheckFilteredTrack(VariantTracklet tracklet, VariantTracklet filteredTracklet, SingleBool globalIsValid,
                       Activity activity) {

        this.tracklet = tracklet;
        this.filteredTracklet = filteredTracklet;
        this.globalIsValid = globalIsValid;
        this.activity = activity;
    }

    @Override
    protected void doWork() throws AlgoException, InterruptedException {

        double totalVariants = tracklet.getVariantCount() + filteredTracklet.getVariantCount();
        // Each scan gets a child activity weighted by its share of all variants. With 30000 input
        // and 10000 filtered variants, the shares are 0.75 and 0.25.
        Set<SequenceAlteration> input = getSequenceAlterations(tracklet, activity.getChildActivity((double)tracklet.getVariantCount() / totalVariants));
        Set<SequenceAlteration> filtered = getSequenceAlterations(filteredTracklet, activity.getChildActivity((double)filteredTracklet.getVariantCount() / totalVariants));

        // Whatever remains after removing the input alterations occurs only in the filtered
        // tracklet, which makes the pair invalid.
        filtered.removeAll(input);

        isValid = filtered.isEmpty();

        activity.setProgress(1.0);

    }

    @Override
    protected void flushResults() throws AlgoException, InterruptedException {
        if (!isValid) {
            // The shared flag is only ever cleared here and never set back to true, so once any
            // item fails, the combined result stays false.
            globalIsValid.b = false;
        }

    }

    private static Set<SequenceAlteration> getSequenceAlterations(VariantTracklet tracklet, Activity activity) throws InterruptedException {

        Set<SequenceAlteration> alterations = new HashSet<>();

        double variantCount = tracklet.getVariantCount();

        if (variantCount == 0) {
            activity.setProgress(1.0);
            return alterations;
        }

        int processedVariants = 0;

        double totalProgress = 0;

        TrackCursor<Variant> cursor = tracklet.getCursor();
        while (cursor.hasNext()) {
            alterations.add(cursor.next().get().getSequenceAlteration());

            // Progress is reported and a stop request checked once per 10000 variants. For 25000
            // variants the reported values go 0.4, then 0.8, then 1.0 after the loop.
            if (++processedVariants == 10000) {
                totalProgress += (double) processedVariants / variantCount;
                activity.setProgress(totalProgress);
                activity.checkStop();
                processedVariants = 0;
            }
        }

        activity.setProgress(1.0);

        return alterations;

    }

}
