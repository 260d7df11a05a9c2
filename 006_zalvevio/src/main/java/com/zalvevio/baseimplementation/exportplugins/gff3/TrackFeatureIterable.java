/*
 * Walks the features of one track on one chromosome through the track's cursor; each call to
 * iterator() opens a fresh cursor on that chromosome's tracklet. Features from an expression track
 * are rebuilt with createObject and given a type chosen once in the constructor: mRNA when the
 * track view is "Transcripts", gene otherwise.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackOfFeatures;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;

import java.util.Iterator;

/**
 * An iterable that iterates over all features in a specified track belonging to the specified Chromosome
 */
class TrackFeatureIterable implements Iterable<Feature> {
	private final TrackOfFeatures track;
	private final Chromosome chr;
	/**
	 * Decided once at construction. The view field is read only when this is true and is null
	 * otherwise.
	 */
	private final boolean isExpressionTrack;
	private final String view;

	public TrackFeatureIterable(final TrackOfFeatures track, final Chromosome chr) {
		this.track = track;
		this.chr = chr;

		isExpressionTrack = track instanceof ExpressionTrack;
		if(isExpressionTrack) {
			final ExpressionTrack t = (ExpressionTrack)track;
			view = t.getView().equals("Transcripts") ? FeatureTypes.MRNA : FeatureTypes.GENE;
		}else{
			view = null;
		}
	}

	@Override
	public Iterator<Feature> iterator() {
		return new TrackFeatureIterator();
	}

	private class TrackFeatureIterator implements Iterator<Feature> {
		private final TrackCursor<Feature> cursor;

		{
			//noinspection unchecked
			cursor = track.getTracklet(chr).getCursor();
		}

		@Override
		public Feature next() {
			if(isExpressionTrack) {
				// The type is set after createObject on each feature handed out, so every
				// expression feature carries the view chosen at construction.
				final Feature feature = cursor.next().get().createObject();
				feature.setType(view);
				return feature;
			}else{
				return cursor.next().get();
			}
		}

		@Override
		public boolean hasNext() {
			return cursor.hasNext();
		}
	}
}
