/*
 * Adds an optional feature-track parameter to the graphics export settings and derives from it the
 * chromosome and region to export. The constructor builds the key with a check that the candidate
 * track's genome is compatible with the first input object, then registers it as an extra key.
 * getChromosomeSelection and getRegionSelection share a lazy cache. Each resolves again unless the
 * current key value equals the value remembered at the last recorded resolution, or both are null.
 * Resolution takes the first feature found in the tracklets and yields both the chromosome and the
 * region from that one feature.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.algorithm.selection.SingleElementAddConstraint;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.baseimplementation.exportplugins.graphics.GraphicsExportAlgoParameters;

import java.util.Optional;

import org.slf4j.Logger;

/**
 * Class that extracts parameter information from the algo parameters.
 *
 */
public class TrackGraphicsExportAlgoParameters extends GraphicsExportAlgoParameters {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, TrackGraphicsExportAlgoParameters.class);
	
	/**
	 * Key for the optional feature track whose first feature marks the exported region; its get()
	 * value is what cacheResolutionRegionSelectionTrack is compared with.
	 */
	public final ClcObjectKey regionSelectionTrack;

	/**
	 * If region selection track has changed compared to the last resolution, the cached data is considered unresolved
	 */
	private ClcUrlBean cacheResolutionRegionSelectionTrack;

	/**
	 * Only the chromosome and region of the resolved selection are cached, not the track itself.
	 */

	private Optional<Chromosome> cachedRegionSelectionChromosome = Optional.empty();
	private Optional<Region> cachedRegionSelection = Optional.empty();

	public TrackGraphicsExportAlgoParameters(AlgoParameters parameters, String viewSettingsClassKey) {
		super(parameters, viewSettingsClassKey);

		regionSelectionTrack = Keys.newClcObjectKey(this, "regionSelectionTrack")
		.allowedTypes(FeatureTrack.class)
		.labelled("Region selection track")
		.describedAs("Feature track to mark the exported region")
		.withOptionKey("region-selection-track")
		.allowAddWhen(new SelectionAddConstraint() {
			@Override
			public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject, Target<String> errorMessages) {
				// With no inputs known, any candidate passes this check, though the
				// SingleElementAddConstraint added after it still applies.
				if (Null.isEmpty(inputObjects)) {
					// No verification if we do not know the current inputs.
					return;
				}
				// Only the first input object is checked; a Track and a TrackList each supply a
				// genome to compare with the candidate track's genome.
				final ClcObject inputObject = inputObjects[0];
				if (inputObject instanceof Track<?>) {
					if (!((Track<?>)inputObject).getGenome().isCompatible(((Track<?>)candidateObject).getGenome())) {
						errorMessages.put(StringResources.TRACK_GENERIC_INCOMPATIBLE_GENOMES);
					}
				} else if (inputObject instanceof TrackList) {
					if (!((TrackList)inputObject).getGenome().isCompatible(((Track<?>)candidateObject).getGenome())) {
						errorMessages.put(StringResources.TRACK_GENERIC_INCOMPATIBLE_GENOMES);
					}						
				} else {
					// Other input types are let through, and only this log line records that no
					// genome check took place.
					LOGGER.info("Unable to validate compatibility of the parameter region selection track [{}] with the provided input object [{}]", candidateObject.getName(), inputObject.getName());
				}

			}
		}).allowAddWhen(new SingleElementAddConstraint())
		.allowedTypesDescription("reference track")
		.inGroup(settingsGroup)
		.done();

		addExtraKey(regionSelectionTrack);

	}

	/**
	 * Selection of main chromosome.
	 * @param applicationContext context to use if needed to resolve the track
	 * @return The selected chromosome if present.
	 */
	public Optional<Chromosome> getChromosomeSelection(ApplicationContext applicationContext) {
		if (!isRegionSelectionResolved()) {
			resolveRegionSelection(applicationContext);
		}
		return cachedRegionSelectionChromosome;
	}

	/**
	 * Selection of main region.
	 * @param applicationContext context to use if needed to resolve the track
	 * @return The selected region if present.
	 */
	public Optional<Region> getRegionSelection(ApplicationContext applicationContext) {
		if (!isRegionSelectionResolved()) {
			resolveRegionSelection(applicationContext);
		}
		return cachedRegionSelection;
	}
	
	private boolean isRegionSelectionResolved() {
		// Resolved when no track is chosen and none was recorded, or when the chosen track equals
		// the recorded one. For example, if the key is set to track A and A was recorded, the
		// first call skips resolution; switching the key to B, or clearing it to null, fails both
		// clauses, so the next getter call resolves again.
		return (regionSelectionTrack.get() == null && cacheResolutionRegionSelectionTrack == null) || (regionSelectionTrack.get() != null && regionSelectionTrack.get().equals(cacheResolutionRegionSelectionTrack));
	}
	
	private void resolveRegionSelection(ApplicationContext applicationContext) {
		// Both results are cleared first, so a cleared key or a track without features yields
		// empty Optionals rather than values left over from an earlier track.
		cachedRegionSelectionChromosome = Optional.empty();
		cachedRegionSelection = Optional.empty();

		if (regionSelectionTrack.get() != null) {
			final FeatureTrack track = regionSelectionTrack.getClcObject(applicationContext);

			// Tracklets are scanned in the order getTracklets returns them. The first tracklet
			// whose cursor has a feature supplies the chromosome, and the first feature from that
			// cursor supplies the region; all later features and tracklets are ignored.
			for (final FeatureTracklet tracklet : track.getTracklets()) {
				TrackCursor<Feature> cursor = tracklet.getCursor();
				if (cursor.hasNext()) {
					cachedRegionSelectionChromosome = Optional.of(tracklet.getChromosome());
					cachedRegionSelection = Optional.of(cursor.next().get().getRegion());
					return;
				}
			}
		}
		// This line is reached when no key is set or no tracklet has a feature. Recording the key
		// here lets later getter calls return the empty results without scanning again.
		cacheResolutionRegionSelectionTrack = regionSelectionTrack.get();
	}
}
