/*
 * Collects feature tracklets into a FeatureTrackImpl created for the genome, and records the union
 * of the feature types each added tracklet reports. When finishing, it checks a supplied type set
 * against that union, stores the set on the track, sets the track's subtype and then hands off to
 * the base builder. getFeatureTypes freezes the builder. After it is called, add, put and
 * putAtChromosomePosition throw IllegalStateException, so the returned view cannot go stale.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Implementation of interface {@link FeatureTrackBuilder}.
 *
 */
public class FeatureTrackBuilderImpl extends AbstractTrackBuilder<Feature, FeatureTrack, FeatureTracklet> implements FeatureTrackBuilder {

	/**
	 * Union of the feature types of all tracklets added so far. Every finish variant requires the
	 * supplied set to be a superset of it.
	 */
	private final Set<String> actualFeatureTypes = new HashSet<String>();

	/**
	 * Set to true by getFeatureTypes. From then on every adding method rejects new tracklets.
	 */
	private boolean featureTypesReturned = false;

	/** Create a new <code>FeatureTrackBuilder</code>.

        @param name The name of the track.
        @param genome The genome for which the track is.
	 */
	FeatureTrackBuilderImpl(String name, Genome genome) {
		super(name, new FeatureTrackImpl(genome));
	}

    @Override
    public FeatureTrack finish() {
    	// Passes the collected types themselves, so the containment check in finish(Set) always
    	// passes.
    	return finish(actualFeatureTypes);
    }

	@Override
	public FeatureTrack finish(Set<String> suppliedFeatureTypes) {
		// Example: with actual {gene, mRNA}, supplied {gene} throws, while supplied {gene, mRNA,
		// CDS} passes, because extra types are allowed.
		if (!suppliedFeatureTypes.containsAll(actualFeatureTypes))
			throw new IllegalArgumentException("The supplied feature types did not contain all the feature types that are in the feature track. Supplied feature types: " + suppliedFeatureTypes + ", actual feature types: " + actualFeatureTypes);

		((FeatureTrackImpl)track).setFeatureTypes(suppliedFeatureTypes);

        // The subtype is set only when exactly one type is supplied, e.g. {gene} gives subtype
        // "gene". With several types the subtype is not set here.
        if (suppliedFeatureTypes.size() == 1) track.getObjectHolder().setSubType(suppliedFeatureTypes.iterator().next());
        return super.finish(FeatureTrackType.of(suppliedFeatureTypes));
	}


	@Override
	public FeatureTrack finish(FeatureTrackType trackType) {
		Set<String> suppliedFeatureTypes = trackType.getFeatureTypes();
			if (!suppliedFeatureTypes.containsAll(actualFeatureTypes))
				throw new IllegalArgumentException("The supplied feature track type did not contain all the feature types that are in the feature track. Supplied feature types: " + suppliedFeatureTypes + ", actual feature types: " + actualFeatureTypes);

			((FeatureTrackImpl)track).setFeatureTypes(suppliedFeatureTypes);
	        // Unlike finish(Set), this always sets the subtype to the track type's name, however
	        // many types it holds.
	        track.getObjectHolder().setSubType(trackType.getName());
    	return super.finish(trackType);
	}


	@Override
	public Set<String> getFeatureTypes() {
		featureTypesReturned = true;
		return Collections.unmodifiableSet(actualFeatureTypes);
	}

	@Override
	public void add(FeatureTracklet tracklet) {
		// The check runs before extraction, so a rejected tracklet never adds its types to the
		// collected set.
		checkGetFeatureTypesHasNotBeenCalled();
		extractFeatureTypes(tracklet);
		super.add(tracklet);
	}

	@Override
	public synchronized void put(int index, FeatureTracklet tracklet) {
		checkGetFeatureTypesHasNotBeenCalled();
		extractFeatureTypes(tracklet);
		super.put(index, tracklet);
	}

	@Override
	public synchronized void putAtChromosomePosition(FeatureTracklet tracklet) {
		checkGetFeatureTypesHasNotBeenCalled();
		extractFeatureTypes(tracklet);
		super.putAtChromosomePosition(tracklet);
	}

	private void checkGetFeatureTypesHasNotBeenCalled() {
		if (featureTypesReturned)
			throw new IllegalStateException("getFeatureTypes() has already been called.");
	}

	private void extractFeatureTypes(FeatureTracklet tracklet) {
		actualFeatureTypes.addAll(tracklet.getFeatureTypes());
	}

}
