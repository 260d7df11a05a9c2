/*
 * Chains the features of several tracks on one chromosome into a single iteration, in list order.
 * The iterator keeps one feature of look-ahead. The constructor calls peek, so hasNext is correct
 * before the first next. After that, each next hands out the loaded feature and peeks again, and
 * hasNext only checks whether a feature was loaded.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackOfFeatures;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An iterable that iterates over all features in a specified list of tracks belonging to the specified Chromosome.
 */
class TracksFeatureIterable implements Iterable<Feature> {
	private final List<TrackOfFeatures> tracks;
	private final Chromosome chr;

	public TracksFeatureIterable(final List<TrackOfFeatures> tracks, final Chromosome chr) {
		this.tracks = tracks;
		this.chr = chr;
	}

	@Override
	public Iterator<Feature> iterator() {
		return new TracksFeatureIterator();
	}

	private class TracksFeatureIterator implements Iterator<Feature> {
		private final Iterator<TrackOfFeatures> trackIterator;
		private TrackCursor<Feature> cursor;
		private Feature nextFeature;

		{
			trackIterator = tracks.iterator();
		}

		public TracksFeatureIterator() {
			peek();
		}

		@Override
		public boolean hasNext() {
			return nextFeature != null;
		}

		@Override
		public Feature next() {
			if(nextFeature == null) {
				throw new NoSuchElementException();
			}else{
				final Feature toReturn = nextFeature;
				peek();
				return toReturn;
			}
		}

		/**
		 * Example with track A holding no features and track B holding two. The first peek finds
		 * no cursor, takes A, sees its cursor is empty, moves on to B and loads B's first feature.
		 * After both are returned, peek finds the cursor spent and no tracks left, so nextFeature
		 * stays null. With an empty track list the cursor stays null and iteration ends at once.
		 */
		private void peek() {
			nextFeature = null;

			if(cursor == null || !cursor.hasNext()) {
				do{
					if(!trackIterator.hasNext()) {
						break;
					}

					@SuppressWarnings("unchecked")
					final TrackOfFeatures track = trackIterator.next();
					@SuppressWarnings("unchecked")
					final Tracklet<Feature> tracklet = (Tracklet<Feature>)track.getTracklet(chr);
					cursor = tracklet.getCursor();
				}while(!cursor.hasNext());
			}

			if(cursor != null && cursor.hasNext()) {
				final TrackItem<Feature> trackItem = cursor.next();
				nextFeature = trackItem.get();
			}
		}
	}
}
