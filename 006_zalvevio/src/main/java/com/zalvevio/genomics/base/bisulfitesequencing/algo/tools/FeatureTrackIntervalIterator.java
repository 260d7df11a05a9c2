/*
 * Walks the features of a track in cursor order, merges each run of overlapping feature regions
 * into one region, and returns that region's intervals one by one. The peekable cursor lets the
 * merge loop look at the next feature without consuming it when that feature does not overlap.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.NoSuchElementException;

public class FeatureTrackIntervalIterator implements IntervalIterator {

    private final PeekableTrackCursor<Feature> trackCursor;

    private Region currentRegion;
    private int intervalIndexInCurrentRegion;

    private final int numRegions;
    private int regionsProcessed = 0;

    public FeatureTrackIntervalIterator(FeatureTracklet featureTracklet) {
        this.trackCursor = new PeekableTrackCursor<Feature>(featureTracklet.getCursor());
        // An unknown feature count is stored as -1, which makes getProgress() return zero or a
        // negative value.
        this.numRegions = featureTracklet.getFeatureCountIfKnown() == null ? -1 : featureTracklet.getFeatureCountIfKnown().intValue();
    }

    @Override
    public boolean hasNext() {
        return currentRegion != null && intervalIndexInCurrentRegion < currentRegion.numIntervals() || trackCursor.hasNext();
    }

    @Override
    public Interval next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        if (currentRegion == null || intervalIndexInCurrentRegion >= currentRegion.numIntervals()) {
            regionsProcessed++;
            currentRegion = trackCursor.next().get().getRegion();
            intervalIndexInCurrentRegion = 0;

            // merge all overlapping features
            // does not re-sort based on the possibly changing last base of merged feature, but keeps
            // the original sorting based on the original last base
            while (trackCursor.hasNext()) {

                Region peek = trackCursor.peek().get().getRegion();
                // A feature starting at or after the current last base ends the run: with current
                // 0..10, a feature starting at 5 is merged, but one starting at 10 is not.
                if (peek.getFirstPos().getMin() >= currentRegion.getLastPos().getMax()) {
                    break;
                }
                currentRegion = currentRegion.getUnion(peek);
                trackCursor.next();
            }
        }
        return currentRegion.getIntervalAt(intervalIndexInCurrentRegion++);
    }

    @Override
    public void cleanup() {
        trackCursor.close();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getProgress() {
        // Counts merged regions, not features: with features 0..10, 5..20 and 30..40, the first
        // next() reports one region done after consuming two features.
        return (double) regionsProcessed / numRegions;
    }
}
