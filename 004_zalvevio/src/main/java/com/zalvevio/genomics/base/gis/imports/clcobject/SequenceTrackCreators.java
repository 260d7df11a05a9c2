/*
 * Provides track-creation strategies that copy data out of a Sequence into genome tracks. One
 * fixed strategy extracts the sequence's symbols into a DNA symbol track named "Genome". A factory
 * method builds one strategy per feature type, which copies that type's annotations into a feature
 * track. In each strategy, createTrackBuilder and finishTrack form a pair: finishTrack casts the
 * builder back to the concrete type that createTrackBuilder produced. The workload weights are 2
 * units per base for symbols and 2000 per annotation.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.TrackCreatorStrategy;

import java.util.Collections;

final class SequenceTrackCreators {
	private static final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();


	/**
	 * Every object passed to this strategy must be a Sequence, or the casts fail with a
	 * ClassCastException.
	 */
	static final TrackCreatorStrategy symbolTrackCreator = new TrackCreatorStrategy(){

		public String getId() {
			return "symbols";
		}

		public String getActivityDescription(AlgoParameters params, ClcObject obj) {
			return String.format("Extracting %,dbp from %s", ((Sequence)obj).getLength(), obj.getName());
		}

		// A 3,000-base sequence gives 6,000 work units.
		public long getWorkload(ClcObject obj) {
			// Two work units per base
			return 2 * ((Sequence) obj).getLength();
		}

		public Tracklet<?> createTracklet(AlgoParameters params, Chromosome chr, ClcObject obj, Activity activity) throws InterruptedException {
			// Symbols are always read as DNA, whatever alphabet the sequence itself carries.
			return trackFactory.createSymbolTracklet(chr, ((Sequence)obj).getSymbolIterator(), AlphabetTools.getDnaAlphabet(), activity);
		}

		public TrackBuilder<?,?,?> createTrackBuilder(AlgoParameters params, Genome genome) {
			return trackFactory.createSymbolTrackBuilder("Genome", genome, AlphabetTools.getDnaAlphabet());
		}

		public Track<?> finishTrack(AlgoParameters params, TrackBuilder<?, ?,?> builder) {
			// The cast holds only for builders made by createTrackBuilder above.
			return ((SymbolTrackBuilder)builder).finish();
		}
	};

	/**
	 * Each call returns a new strategy bound to one feature type; the type is part of the id, so
	 * the type "Gene" gives "annotations Gene".
	 */
	static final TrackCreatorStrategy annotationTrackCreator(
			final String featureType) {
		return new TrackCreatorStrategy() {

			public String getId() {
				return "annotations " + featureType;
			}

			public String getActivityDescription(AlgoParameters parameters,
					ClcObject obj) {
				return String.format("Extracting %,d %s annotations from %s",
						((Sequence) obj).getFeatureCount(featureType),
						featureType, obj.getName());
			}

			// The 2000L literal makes the product long arithmetic, so 3 annotations give 6,000
			// units and large counts do not wrap at int range.
			public long getWorkload(ClcObject obj) {
				// 2000 work units per annotation
				return 2000L * ((Sequence) obj)
						.getFeatureCount(featureType);
			}

			public Tracklet<?> createTracklet(AlgoParameters params,
					Chromosome chr, ClcObject obj, Activity activity)
					throws InterruptedException {
				Sequence sequence = ((Sequence) obj);
				// The count is passed alongside the iterator and is fetched again here rather than
				// reused from getWorkload.
				return trackFactory.createFeatureTracklet(chr,
						sequence.getFeatureIterator(featureType),
						sequence.getFeatureCount(featureType),
						activity);
			}

			public TrackBuilder<?, ?, ?> createTrackBuilder(
					AlgoParameters params, Genome genome) {
				return trackFactory.createFeatureTrackBuilder(featureType,
						genome);
			}

			public Track<?> finishTrack(AlgoParameters params,
					TrackBuilder<?, ?, ?> builder) {
				// The track is finished with a one-element set holding only this strategy's
				// feature type.
				FeatureTrack track = ((FeatureTrackBuilder) builder)
						.finish(Collections.singleton(featureType));

				track.startNoUndoBlock();
				// For the type "Gene", the item name becomes "Gene annotation".
				track.setTrackProperty("item name", featureType + " annotation");
				track.endNoUndoBlock();
				return track;
			}
		};
	}
}
