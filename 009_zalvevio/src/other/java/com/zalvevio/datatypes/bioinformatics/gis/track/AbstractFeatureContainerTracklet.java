/*
 * Loads a chromosome's features into a lazily held FeatureContainer and exposes them through a
 * cursor and a type-filtered count. initFeatures checks the container out, adds each feature from
 * an iterator, calls the per-feature hook, polls the activity for a stop and reports progress,
 * then checks the container back in and runs the end hook. copyFields hands a copy of each feature
 * to the target's initFeatures, so subclasses rebuild their own state through the same hooks.
 * Subclasses supply getFeatureTypes, which filters both the cursor and the count.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.FeatureSourceTrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.ContainerFeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;

import java.util.Iterator;
import java.util.Set;

/**
 * Base class for tracklets backed by FeatureContainer data objects.
 *
 */
abstract class AbstractFeatureContainerTracklet extends AbstractLazyTracklet<FeatureContainer, Feature> {

    private static final long serialVersionUID = 1L;

    AbstractFeatureContainerTracklet() {
    }

    AbstractFeatureContainerTracklet(final Chromosome chromosome) {
        super(chromosome);
    }

    /**
     * @return the feature types/type predicates that this tracklet cares about.
     */
    @Override
    abstract Set<String> getFeatureTypes();

    /**
     * Initializes the tracklet with a stream of features, reporting progress to the activity.
     */
    final void initFeatures(final Iterator<Feature> features, final Integer expectedFeatureCount,
                            final Integer trackLength, final Activity activity) throws InterruptedException {

        // The container stays checked out for the whole loop and is checked in only after the last
        // feature, before initFeaturesDone runs.
        final FeatureContainer data = checkOutData();
        // calculate progress multiplier
        int nFeatures = 0;
        int currentPos = 0;
        int lastPos = 0;
        // Progress is by feature count when a positive expected count is given, otherwise by the
        // furthest end position over trackLength; with neither, progress is set to NaN and stays
        // there until the final 1.
        if (expectedFeatureCount != null) {
            nFeatures = expectedFeatureCount.intValue();
        } else if (trackLength != null) {
            nFeatures = 0;
        } else {
            activity.setProgress(Double.NaN);
        }
        int addedCount = 0;

        initFeaturesStart();
        while (features.hasNext()) {
            final Feature feature = features.next();
            data.add(feature);
            // The hook sees each feature after it is already in the container; the stop check that
            // follows runs once per feature.
            initFeatures(feature);
            addedCount++;

            // check if cancel
            activity.checkStop();

            {
                // progress
                if (nFeatures > 0) {
                    // For example 250 of 1000 expected features reports 0.25; an expected count of
                    // 0 skips this branch and falls to the trackLength one.
                    activity.setProgress((double) addedCount / nFeatures);
                } else if (trackLength != null) {
                    // Example: trackLength 1000 and features ending at 200, 150 and 500 give
                    // progress 0.2, 0.2 and 0.5, because lastPos keeps the largest end seen so far
                    // rather than the latest.
                    currentPos = (feature == null) ? 0 : feature.getRegion().getLastPos().getMax();
                    lastPos = Math.max(currentPos, lastPos);
                    activity.setProgress((double) lastPos / trackLength.intValue());
                }
            }

        }
        checkInData(data);
        initFeaturesDone();
        // Reports completion even when the iterator was empty or progress was indeterminate.
        activity.setProgress(1.);
    }

    /**
     * Override to hook into the start of initialization
     */
    protected void initFeaturesStart() {
    }

    /**
     * Override to hook into initialization of each feature
     */
    protected void initFeatures(final Feature feature) {
    }

    /**
     * Override to hook into the end of initialization
     */
    protected void initFeaturesDone() {
    }

    @Override
    protected final FeatureContainer createDataObject() {
        // Reached through the data reference when the data is first needed; the container is sized
        // to the tracklet length.
        return FactoryManager.getInstance().getFeatureContainerFactory().createFeatureContainer(getLength());
    }

    protected void copyFields(final AbstractFeatureContainerTracklet trackletImpl, final Activity activity)
            throws InterruptedException {
        // The superclass gives the target its own new data reference, so the features below go
        // into a new container rather than this one.
        super.copyFields(trackletImpl);

        final FeatureContainer data = checkOutData();
        final Iterator<Feature> features = IteratorTools.getMappedIterator(data.getIterator(),
                new Mapper<Feature, Feature>() {

                    @Override
                    public Feature getMappingOf(final Feature feature) {
                        // Each feature is copied as the target's initFeatures pulls it, so the two
                        // tracklets share no Feature instances.
                        return new Feature(feature);
                    }

                });
        // Passing the known count makes the target report progress by count; the length is passed
        // too but that path does not use it.
        trackletImpl.initFeatures(features, Integer.valueOf(data.getFeatureCount()),
                Integer.valueOf(getLength()), activity);

    }

    @Override
    public final TrackCursor<Feature> getCursor() {
        final ContainerFeatureSource source = new ContainerFeatureSource(checkOutData(), getLength());
        // The raw cast adapts the cursor to TrackCursor<Feature>; the source is bounded by
        // getLength and the cursor shows only the types from getFeatureTypes.
        return (TrackCursor) new FeatureSourceTrackCursor(source, getFeatureTypes(), this);
    }

    public final Integer getFeatureCountIfKnown() {
        final FeatureContainer data = checkOutData();
        // Counts only features of the getFeatureTypes types in the range from 0 to the chromosome
        // length.
        return data.getFeatureCount(getFeatureTypes(), 0, getChromosome().getLength());
    }

}
