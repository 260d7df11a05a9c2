/*
 * A generic builder that converts items of type T into features and fills a tracklet's
 * FeatureContainer in batches. It checks out the container in the constructor, adds features in
 * groups of MAX_FEATURE_BUFFER_SIZE, and checks the container back in on finish. Finish or cleanup
 * may be called once; after either, every call throws IllegalStateException.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;

import java.util.ArrayList;
import java.util.List;

class FeatureContainerTrackletBuilder<T, TT extends AbstractLazyTracklet<FeatureContainer, T>> {
	
	private final TT tracklet;
	private FeatureContainer featureContainer;
	private static final int MAX_FEATURE_BUFFER_SIZE = 1000;
    private List<Feature> featureBuffer = new ArrayList<>(MAX_FEATURE_BUFFER_SIZE);
	private boolean isFinished = false;
    private ToFeatureConverter<T> converter;

    FeatureContainerTrackletBuilder(TT tracklet, ToFeatureConverter<T> converter) {
    	this.tracklet = tracklet;
		this.converter = converter;
    	this.featureContainer = tracklet.checkOutData();
    }
    	
    private void checkState() {
        if (isFinished) {
            throw new IllegalStateException("builder is finished/cleaned up");
        }
    }

    private void flush(boolean force) {
        if (force || MAX_FEATURE_BUFFER_SIZE <= featureBuffer.size()) {
            featureContainer.addAll(featureBuffer);
            featureBuffer.clear();
        }
    }

    /**
     * The converter's output goes into the buffer as is, with no type or bounds check here.
     */
    public void add(T variant) {
        checkState();
        featureBuffer.add(converter.asSerializedFeature(variant));
        flush(false);
    }

    /**
     * Forces out the final partial batch before check-in. For example, 1500 items flush 1000 on
     * add and 500 here.
     */
    public TT finish() {
        checkState();
        flush(true);
        featureBuffer = null;
        tracklet.checkInData(featureContainer);
        featureContainer = null;
        isFinished = true;
        return tracklet;
    }

    /**
     * Buffered features are dropped and the container cleaned up rather than checked in.
     */
    public void cleanup() {
        checkState();
        featureBuffer.clear();
        featureBuffer = null;
        featureContainer.cleanup();
        tracklet.increaseUsage();
        tracklet.decreaseUsage();
        isFinished = true;
    }
}
