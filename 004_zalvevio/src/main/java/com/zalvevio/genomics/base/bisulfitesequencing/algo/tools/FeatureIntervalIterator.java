/*
 * Turns a track of features into a stream of intervals: each feature's region is united with the
 * following features that overlap it, and the merged region is handed out one interval at a time.
 * A PeekingTrackCursor lets next() inspect the following feature before deciding to absorb it.
 * region and intervalIndex hold the merged region being emitted and its next interval, and a new
 * feature is read only once that region is used up. cleanup() closes the cursor.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.NoSuchElementException;

public class FeatureIntervalIterator implements IntervalIterator {

    private final PeekingTrackCursor<Feature> cursor;
    private Region region;
    private int intervalIndex;
    private final int featureCount;
    private int featuresRead = 0;

    public FeatureIntervalIterator(FeatureTracklet tracklet) {
        cursor = new PeekingTrackCursor<Feature>(tracklet.getCursor());
        // featureCount is -1 when the tracklet does not know its count.
        featureCount = tracklet.getFeatureCountIfKnown() == null? -1 : tracklet.getFeatureCountIfKnown().intValue();
    }

    @Override public boolean hasNext() {
        return !(region == null || intervalIndex >= region.numIntervals()) || cursor.hasNext();
    }

    @Override public Interval next() {
        if (!hasNext())
            throw new NoSuchElementException();
        if (region == null || intervalIndex >= region.numIntervals()) {
            // Counts one per region started; features absorbed by the merge loop below are not
            // counted.
            this.featuresRead++;
            region = cursor.next().get().getRegion();
            intervalIndex = 0;
            // merge following features that overlap the current region
            while (cursor.hasNext()) {
                Region other = cursor.peek().get().getRegion();
                // Merges only when the next feature starts strictly before the current region's
                // last max, so a feature starting exactly at that max begins a new region.
                if (other.getFirstPos().getMin() < region.getLastPos().getMax()) {
                    region = region.getUnion(other);
                    cursor.next();
                } else {
                    break;
                }
            }
        }
        return region.getIntervalAt(intervalIndex++);
    }

    @Override
    public void cleanup() {
        cursor.close();
    }

    @Override public void remove () {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getProgress () {
        // For example, 3 regions started out of 12 known features gives 0.25.
        return featuresRead / (double) featureCount;
    }

}
