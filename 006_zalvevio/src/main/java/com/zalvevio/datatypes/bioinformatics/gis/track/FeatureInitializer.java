/*
 * Converts each value from an iterator into a serialized feature and appends it to a tracklet's
 * feature container, which is checked out before any write and checked back in after the last one.
 * Features are added in batches of up to 1000 to limit calls to addAll. Progress is reported as
 * values done over the given variant count, else as the furthest position seen over the chromosome
 * length, else as NaN for unknown.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class FeatureInitializer<T> {

    interface ValueInformationProvider<T> {
        public int maxPositionForValue(T t);
    }


    void initFromFeatures(Iterator<T> values, Integer variantCount, Integer chromosomeLength, Activity activity, AbstractLazyTracklet<FeatureContainer, T> tracklet, ToFeatureConverter<T> converter, ValueInformationProvider<T> valueInformationProvider) throws InterruptedException {
        FeatureContainer fc = tracklet.checkOutData();

        int count;
        if( variantCount!=null ) {
            count = variantCount;
        } else if( chromosomeLength!=null) {
            // has position so can track progress
            count = 0;
        } else {
            // no variant count nor position so not tracking progress
            count = 0;
            activity.setProgress(Double.NaN);
        }
        int done = 0;
        int maxPosSeen = 0;
        int bufferCapacity = 1000;
        List<Feature> fcBuffer = new ArrayList<>(bufferCapacity);
        while( values.hasNext() ) {
            T value = values.next();
            fcBuffer.add(converter.asSerializedFeature(value));
            // Flush each full batch; with 2500 values this gives two flushes here and a final one
            // of 500 after the loop.
            if (fcBuffer.size() == bufferCapacity) {
                fc.addAll(fcBuffer);
                fcBuffer.clear();
            }
            {
                // bookkeeping
                done++;
                activity.checkStop();
                // A variantCount of zero fails this test and falls through to position-based
                // progress.
                if( count>0 ) {
                    activity.setProgress(done/(double)count);
                } else if( chromosomeLength!=null ) {
                    int maxPos = valueInformationProvider.maxPositionForValue(value);
                    if( maxPos > maxPosSeen) maxPosSeen = maxPos;
                    // Example: a furthest position of 30000 on a chromosome of length 120000
                    // reports 0.25.
                    activity.setProgress(maxPosSeen/(double)(int)chromosomeLength);
                }
            }
        }
        
        if (!fcBuffer.isEmpty()) {
            fc.addAll(fcBuffer);
            fcBuffer.clear();
        }
        tracklet.checkInData(fc);
        activity.setProgress(1);

    }
}
