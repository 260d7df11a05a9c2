package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * A session that serves features from a feature source as a single, already complete result part.
 */
class AbstractFeatureSourceTrackSession extends AbstractTrackSession<Iterator<Feature>> {

    /**
     * Feature types used.
     */
    protected final Set<String> featureTypes;
    /**
     * The feature source from which the features used are retrieved.
     */
    protected final FeatureSource featureSource;


    /**
     * Creates a new session from the given feature source. Uses features of the given type and returns data for all
     * positions by retrieving all the data in one go
     * (via {@link Granularity#ONE}).
     *
     * @param exec The executor to use for background calculations.
     * @param source The feature source to use.
     * @param featureType The type of features used.
     * @param tracklet The tracklet requesting the data.
     */
    public AbstractFeatureSourceTrackSession(
            final Executor exec,
            final FeatureSource source,
            final String featureType,
            final Tracklet<?> tracklet) {
        this(exec, source, CreateSet.of(featureType), tracklet);
    }


    /**
     * Creates a new session from the given feature source. Uses features of the given type and returns data for all
     * positions by retrieving all the data in one go
     * (via {@link Granularity#ONE}).
     *
     * @param exec The executor to use for background calculations.
     * @param source The feature source to use.
     * @param featureTypes The types of features used.
     * @param tracklet The tracklet requesting the data.
     */
    public AbstractFeatureSourceTrackSession(
            final Executor exec,
            final FeatureSource source,
            final Set<String> featureTypes,
            final Tracklet<?> tracklet) {
        // The raw cast drops the tracklet's item type so it fits the superclass constructor.
        super((Tracklet) tracklet, Granularity.ONE, exec);
        featureSource = source;
        this.featureTypes = featureTypes;
    }

    /**
     * Does the actual retrieval of the data. Returns an iterator over the features
     * of the given types in the source.
     *
     * @param start Start position to get data for.
     * @param end End position to get data for.
     * @param activity The progress feedback and stopping mechanism for the action.
     * @param handler Handler to give the result to.
     * @param executor executor responsible for executing the data request
     */
    protected final void getData(final int start, final int end, final Activity activity,
            final TrackSessionDataHandler<Iterator<Feature>> handler, final Executor executor) {
        ResultPart<Iterator<Feature>> rp = new ResultPart<Iterator<Feature>>() {

            @Override
            public Iterator<Feature> getResult() {
                // The source is queried only when getResult is called, and again on every call.
                // Only the chosen types over start to end are requested.
                return featureSource.getFeatureIterator(featureTypes, start, end);
            }


            @Override
            public int getStart() {
                return start;
            }


            @Override
            public int getEnd() {
                return end;
            }


            @Override
            public boolean isComplete() {
                // Always complete, since this single part covers the whole requested range.
                return true;
            }
        };
        // Progress is set to 1 before the handoff because no features have been read yet; reading
        // happens when the iterator is consumed.
        activity.setProgress(1);
        handler.handleResult(rp);
    }


    public void close() {
        // no resources to clean up
    }

}
