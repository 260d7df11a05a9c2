package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.FeatureSourceTrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.ContainerFeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Abstract class for tracklets from containers of features contained as objects.
 *
 *
 */
abstract class AbstractFeatureContainerTracklet extends AbstractLazyTracklet<FeatureContainer, Feature> {

    private static final long serialVersionUID = 1L;


    /**
     * Basic deserialization constructor, as required for a Serializable class.
     */
    AbstractFeatureContainerTracklet() {
        super();
    }

    /**
     * Basic constructor.
     *
     * @param chromosome The chromosome.
     */
    AbstractFeatureContainerTracklet(final Chromosome chromosome) {
        super(chromosome);
    }

    /**
     * @return The feature types covered by this tracklet.
     */
    abstract Set<String> getFeatureTypes();


    /**
     * Fills the data container from the iterator and reports progress. Progress is by feature
     * count when that is known and positive. Failing that, it is the furthest end position over
     * the chromosome length. With neither, it is set to NaN and not updated in the loop.
     */
    final void initFeatures(final Iterator<Feature> features, final Integer featureCountIfKnown,
            final Integer chromosomeLengthIfKnown, final Activity activity)
            throws InterruptedException {

        FeatureContainer fc = checkOutData();
        int count;
        if (featureCountIfKnown != null) {
            count = featureCountIfKnown;
        } else if (chromosomeLengthIfKnown != null) {
            // count stays 0 so the loop reports position-based progress instead.
            count = 0;
        } else {
            activity.setProgress(Double.NaN);
            count = 0;
        }
        int done = 0;
        int maxPosSeen = 0;
        initFeaturesStart();
        List<Feature> fcBuffer = new ArrayList<Feature>();
        while (features.hasNext()) {
            final Feature f = features.next();
            fcBuffer.add(f);
            // features are added to the container in batches
            if (fcBuffer.size() == 1000) {
                fc.addAll(fcBuffer);
                fcBuffer.clear();

            }
            // The per-feature hook can run before the feature's batch reaches the container.
            initFeatures(f);
            done++;
            activity.checkStop();
            // A known count of 0 falls through to the position branch, or gives no updates when
            // the length is unknown.
            if (0 < count) {
                activity.setProgress((double) done / count);
            } else if (chromosomeLengthIfKnown != null) {
                // Example: a feature ending at 500 on a chromosome of length 2000 reports 0.25. A
                // null feature counts as position 0.
                maxPosSeen = Math.max(maxPosSeen, f == null ? 0 : f.getRegion().getLastPos().getMax());
                activity.setProgress((double) maxPosSeen / chromosomeLengthIfKnown);
            }
        }

        if (!fcBuffer.isEmpty()) {
            fc.addAll(fcBuffer);
            fcBuffer.clear();
        }


        // Check-in happens after the last batch, so the container holds every feature before
        // initFeaturesDone runs.
        checkInData(fc);
        initFeaturesDone();
        activity.setProgress(1d);

    }

    /**
     * Called before an iteration of the features in {@link #initFeatures(Iterator, Integer, Integer, Activity)}.
     * May be used to perform precalculation of indices etc. Default implementation does nothing.
     */
    protected void initFeaturesStart() {
    }

    /**
     * Called for each feature in {@link #initFeatures(Iterator, Integer, Integer, Activity)}.
     * May be used to perform precalculation of indices etc. Default implementation does nothing.
     *
     * @param f The feature to initialize.
     */
    protected void initFeatures(final Feature f) {
    }

    /**
     * Called after an iteration of the features in {@link #initFeatures(Iterator, Integer, Integer, Activity)}.
     * May be used to perform precalculation of indices etc. Default implementation does nothing.
     */
    protected void initFeaturesDone() {
    }

    @Override
    protected final FeatureContainer createDataObject() {
        return FactoryManager.getInstance().getFeatureContainerFactory().createFeatureContainer(getLength());
    }

    protected void copyFields(final AbstractFeatureContainerTracklet clone, final Activity activity)
            throws InterruptedException {
        super.copyFields(clone);

        FeatureContainer fc = checkOutData();
        // Each feature is made unmodifiable before the same instance is handed to the clone.
        clone.initFeatures(
                IteratorTools.getMappedIterator(fc.getIterator(), new Mapper<Feature, Feature>() {

                    @Override
                    public Feature getMappingOf(final Feature source) {
                        source.makeUnmodifiable();
                        return source;
                    }
                }), Integer.valueOf(fc.getFeatureCount()), getLength(), activity);
    }

    @Override
    public final TrackCursor<Feature> getCursor() {
        return (TrackCursor) new FeatureSourceTrackCursor(new ContainerFeatureSource(checkOutData(), getLength()), getFeatureTypes(),
                this);
    }


    @Override
    protected boolean sameContentsAsInner(final AbstractClcObject o) {
        if (!super.sameContentsAsInner(o)) {
            return false;
        }
        AbstractFeatureContainerTracklet other = (AbstractFeatureContainerTracklet) o;
        return FeatureContainerTools.haveSameFeatures(checkOutData(), other.checkOutData());
    }


    public final Integer getFeatureCountIfKnown() {
        // Counts only this tracklet's feature types, across the whole chromosome length.
        return checkOutData().getFeatureCount(getFeatureTypes(), 0, getChromosome().getLength());
    }


    @Override
    protected boolean handleLazily(final FeatureContainer object) {
        // Containers with more features than LazyTrackThresholds.TRACKLET_FEATURES are handled
        // lazily. Smaller ones are kept eagerly.
        return LazyTrackThresholds.TRACKLET_FEATURES < object.getFeatureCount();
    }

}
