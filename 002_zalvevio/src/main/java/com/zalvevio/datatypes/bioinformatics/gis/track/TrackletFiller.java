/*
 * Loads a lazy tracklet's FeatureContainer from an iterator of values. The container is checked
 * out, each value is mapped to a Feature and added in batches of 1000, and the container is
 * checked back in before progress is set to 1. Progress comes from the estimated item count when
 * that is positive, otherwise from the largest start seen relative to maxItemStart, and is set to
 * NaN when neither is given.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class TrackletFiller<T> {

    /**
     * Reads an int from a value; fill uses it only to get item starts for progress.
     */
    interface IntMeasure<T> {
        int measure(T object);
    }

    void fill(
            Iterator<T> valuesIterator,
            Integer estimatedItemCount,
            Integer maxItemStart,
            Activity activity,
            AbstractLazyTracklet<FeatureContainer, T> tracklet,
            FeatureMapper2<T> featureMapper,
            IntMeasure<T> startGetter) throws InterruptedException {

        final FeatureContainer featureContainer = tracklet.checkOutData();
        int totalItems = 0;
        if (estimatedItemCount != null) {
            totalItems = estimatedItemCount;
        } else {
            if (maxItemStart == null) {
                activity.setProgress(Double.NaN);
            }
        }
        int itemCount = 0;
        int seenMaxItemStart = 0;
        final int MAX_BUFFER_SIZE = 1000;
        final List<Feature> featureBuffer = new ArrayList<Feature>(MAX_BUFFER_SIZE);
        while (valuesIterator.hasNext()) {
            final T t = valuesIterator.next();
            featureBuffer.add(featureMapper.map(t));
            // Full batches are flushed here; the last partial batch is flushed after the loop.
            if (featureBuffer.size() == MAX_BUFFER_SIZE) {
                featureContainer.addAll(featureBuffer);
                featureBuffer.clear();
            }
            activity.checkStop();
            ++itemCount;
            // An estimate of 0 counts as absent here; e.g. 250 of 1000 items gives progress 0.25.
            if (0 < totalItems) {
                activity.setProgress(itemCount / (double) totalItems);
            } else if (maxItemStart != null) {
                // Takes the largest start seen so far, so values arriving out of start order never
                // move progress backwards.
                seenMaxItemStart = Math.max(seenMaxItemStart, startGetter.measure(t));
                activity.setProgress(seenMaxItemStart / (double) maxItemStart);
            }
        }
        if (!featureBuffer.isEmpty()) {
            featureContainer.addAll(featureBuffer);
            featureBuffer.clear();
        }
        tracklet.checkInData(featureContainer);
        activity.setProgress(1);
    }
}
