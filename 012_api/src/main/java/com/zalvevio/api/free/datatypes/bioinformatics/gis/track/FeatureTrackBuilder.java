package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Set;

/**
 * The {@code FeatureTrackBuilder} can be used to load a feature track from a sequence of feature tracklets.
 * If there are not both the right number of other tracklets added, an error will happen when the
 * track is fetched from the {@code FeatureTrackBuilder} using the {@code finish} method.
 */
public interface FeatureTrackBuilder extends TrackBuilder<Feature, FeatureTrack, FeatureTracklet> {

    /**
     * Fetch the FeatureTrack. The feature type restriction will be as 'None' (apply to all features).
     * If there are not both the right number of other tracklets added, an error will happen when the
     * track is fetched from the {@code FeatureTrackBuilder} using this method.
     */
    FeatureTrack finish();

    /**
     * Fetch the FeatureTrack.  If there are not both the right number of other tracklets added, an
     * error will happen when the track is fetched from the {@code FeatureTrackBuilder} using this method.
     * The parameter forces the FeatureTrack to be a subset of the feature types in the tracklet.
     * @param featureTypes A Set of {@link Feature}s types supported by the track. It is ok to
     *                      submit {@code null} (= all type of features).
     */
    FeatureTrack finish(Set<String> featureTypes);

    /**
     * Fetch the FeatureTrack.  If there are not both the right number of other tracklets added, an
     * error will happen when the track is fetched from the {@code FeatureTrackBuilder} using this method.
     * The submitted FeatureTrackType parameter forces the FeatureTrack to be a subset of the feature types in the tracklet.
     * @param featureTrackType The parameter describe the Feature types that is valid for this track.
     */
    FeatureTrack finish(FeatureTrackType featureTrackType);

    /**
     * @return A read only set of the Feature types that were supplied in the call to the constructor.
     * Empty means any (all types).
     */
    Set<String> getFeatureTypes();

    /**
     * @param tracklet The FeatureTracklet to add.
     */
    @Override
    void add(FeatureTracklet tracklet);

    /**
     * @param index The insertion index.
     * @param tracklet The tracklet to insert.
     */
    @Override
    void put(int index, FeatureTracklet tracklet);

    /**
     * @param tracklet Insert a tracklet at its corresponding chromosome location, as by default from 0.
     */
    @Override
    void putAtChromosomePosition(FeatureTracklet tracklet);
}
