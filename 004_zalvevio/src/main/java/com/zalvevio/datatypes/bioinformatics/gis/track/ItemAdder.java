package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Copies every item from the iterator into the tracklet's feature container in chunks of 1000, and
 * reports progress to the activity along the way.
 */
class ItemAdder<T> {
    
    void
    addAllItems(
        Iterator<T> itemIterator,
        Integer itemCount,
        Integer maxPosition,
        Activity activity,
        AbstractLazyTracklet<FeatureContainer, T> tracklet,
        FeatureProvider<T> featureProvider,
        IntMapper<T> mapper
    )
        throws InterruptedException
    {
        //  get the feature container
        //
        FeatureContainer container = tracklet.checkOutData();
        //  normally, we know the item count, so we can use it to calculate
        //  progress, but if we don't know, we use max position; if we know
        //  neither, progress is unknown
        //
        int totalItems;
        if (itemCount != null) {
            totalItems = itemCount;
        } else {
            if (maxPosition == null) {
                activity.setProgress(Double.NaN);
            }
            // Zero turns off count-based progress. The loop then uses maxPosition if it is known,
            // or leaves progress at NaN if it is not. An itemCount of 0 also ends up on the
            // maxPosition path.
            totalItems = 0;
        }
        int addedItems = 0;
        int maxAddedPosition = 0;
        //  chunks of features will be added to the tracklet
        //  this keeps track of the number of items
        //
        int chunkSize = 1000;
        //  chunks of features will be added to the tracklet
        //  this keeps the features
        //
        List features = new ArrayList(1000);
        while (itemIterator.hasNext()) {
            T item = itemIterator.next();
            //  turn the item into a feature and add it to a chunk
            //
            features.add(featureProvider.toFeature(item));
            //  if we have reached chunk size, we do the adding, and
            //  clean out the chunk
            //
            if (features.size() == chunkSize) {
                // Features are added 1000 at a time rather than one by one. The leftover partial
                // chunk is added after the loop.
                container.addAll(features);
                features.clear();
            }
            //  report progress
            //
            addedItems++;
            activity.checkStop();
            if (0 < totalItems) {
                // For example, 250 items added out of a totalItems of 1000 reports 0.25.
                activity.setProgress((double)addedItems / totalItems);
            } else if (maxPosition != null){
                // Keeps the largest position seen so far, so progress never goes backwards when
                // items arrive out of order. For example, a largest position of 5000 with a
                // maxPosition of 20000 reports 0.25.
                maxAddedPosition = Integer.max(maxAddedPosition, mapper.applyAsInt(item));
                activity.setProgress((double)maxAddedPosition / maxPosition);
            }
        }
        //  we need to catch any leftover features and add them
        //
        if (features.isEmpty() == false) {
            container.addAll(features);
            features.clear();
        }
        //  now we can write the feature container to the tracklet
        //
        tracklet.checkInData(container);
        //  mark the work as done
        //
        activity.setProgress(1);
    }
    
    /*
        -------------------------------------------------------------------------------------------------------------------
        helper interfaces
        -------------------------------------------------------------------------------------------------------------------
    */
    
    interface IntMapper<T> {
        public int applyAsInt(T item);
    }
}
