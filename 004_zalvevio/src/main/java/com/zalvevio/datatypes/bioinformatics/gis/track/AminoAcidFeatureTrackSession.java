/*
 * Serves amino acid sequences for a requested range by querying a FeatureSource for features of
 * the "Amino acid" type and letting the AminoAcidFeatureContainerTracklet map each feature to an
 * AminoAcidSequence. getData overrides the base session's hook and does no querying itself: it
 * wraps the query in a ResultPart and hands that part to the handler on the calling thread. The
 * feature source is only read when the handler calls getResult. Each part reports itself complete
 * and covers exactly the requested start and end.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AminoAcidTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Implementation of AminoAcidTrackSession using FeatureSource.
 */
public class AminoAcidFeatureTrackSession extends AbstractTrackSession<Iterator<AminoAcidSequence>> implements AminoAcidTrackSession {

	/**
	 * Only this one feature type is queried, so features stored under any other type name never
	 * reach the tracklet.
	 */
	private static final Set<String> aminoAcidFeatureTypes = CreateSet.of("Amino acid");

	private final FeatureSource featureSource;
	private AminoAcidFeatureContainerTracklet tracklet;

	/**
	 * Constructs new AminoAcidFeatureTrackSession.
	 *
	 * @param executor            executor
	 * @param featureSource       feature source
	 * @param tracklet            tracklet which is used for building amino acids from features.
	 */
	public AminoAcidFeatureTrackSession(Executor executor, FeatureSource featureSource, AminoAcidFeatureContainerTracklet tracklet) {
		// The tracklet goes to the base session with Granularity.ONE and is also kept in a field,
		// because getResult needs it for mapping features.
		super(tracklet, Granularity.ONE, executor);
		this.featureSource = featureSource;
		this.tracklet = tracklet;
	}

    @Override
	protected final void getData(final int start, final int end, Activity activity,
								 TrackSessionDataHandler<Iterator<AminoAcidSequence>> handler, Executor executor) {
		// getResult runs a fresh query each time it is called, so a handler that calls it twice
		// reads the source twice and gets two separate iterators.
		ResultPart<Iterator<AminoAcidSequence>> sessionResult = new ResultPart<Iterator<AminoAcidSequence>>() {
			@Override
			public Iterator<AminoAcidSequence> getResult() {
				//query feature source
				Iterator<Feature> features = featureSource.getFeatureIterator(aminoAcidFeatureTypes, start, end);
				return tracklet.featureToAminoAcidMappedIterator(features);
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
				return true;
			}
		};
		// Progress is set to full before the handler gets the part, since nothing is left to
		// compute on this thread.
		activity.setProgress(1);
		handler.handleResult(sessionResult);
	}

	@Override
	public void close() {
		//nothing to do here
	}
}
