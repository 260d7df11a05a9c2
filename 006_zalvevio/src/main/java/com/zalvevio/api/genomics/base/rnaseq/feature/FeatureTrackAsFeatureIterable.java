/*
 * Presents a feature track as one flat sequence of features, walking the genome's chromosomes in
 * order and each chromosome's tracklet in turn. Every iterator call starts a fresh pass. The
 * iterator stays one feature ahead: peek loads the next feature into a field, so hasNext just
 * tests that field for null, and chromosomes with empty tracklets are skipped.
 */
package com.zalvevio.api.genomics.base.rnaseq.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FeatureTrackAsFeatureIterable implements Iterable<Feature> {

	private final FeatureTrack featureTrack;
	
	public FeatureTrackAsFeatureIterable(FeatureTrack featureTrack) {
		this.featureTrack = featureTrack;
	}

	@Override
	public Iterator<Feature> iterator() {
		return new FeatureTrackAsFeatureIterator(featureTrack);
	}
	
	private static class FeatureTrackAsFeatureIterator implements Iterator<Feature> {
		private final FeatureTrack featureTrack;
		private final Iterator<Chromosome> chrIterator;
		private Iterator<Feature> currentChrFeatureIterator;
		private Feature feature;
		
		public FeatureTrackAsFeatureIterator(FeatureTrack featureTrack) {
			this.featureTrack = featureTrack;
			this.chrIterator = featureTrack.getGenome().iterator();
			// Prefetches the first feature so hasNext is correct before the first next call.
			peek();
		}

		@Override
		public boolean hasNext() {
			return feature != null;
		}

		@Override
		public Feature next() {
			if (feature == null) {
				throw new NoSuchElementException();
			}
			Feature toReturn = feature;
			peek();
			return toReturn;
		}

		private void peek() {
			// Cleared first so that running out of chromosomes leaves it null, which ends
			// iteration.
			feature = null;
			if (currentChrFeatureIterator != null) {
				if (currentChrFeatureIterator.hasNext()) {
					feature = currentChrFeatureIterator.next();
					return;
				}
				currentChrFeatureIterator = null;
			}
			while (chrIterator.hasNext()) {
				Chromosome chr = chrIterator.next();
				FeatureTracklet tracklet = featureTrack.getTracklet(chr);
				currentChrFeatureIterator = tracklet.iterator();
				if (currentChrFeatureIterator.hasNext()) {
					feature = currentChrFeatureIterator.next();
					return;
				}
			}
		}
	}

}
