/*
 * Builds the consumer that writes signature-detection results for one read mapping into up to
 * three output tracks. These are a breakpoint or coverage feature track, a structural-variant
 * feature track and an InDel variant track, each created only when its flag is set. Callers drive
 * it per chromosome: startConsuming opens a tracklet in each active track, consume calls add
 * signatures or variants, and endConsuming adds each finished tracklet to its track. finish then
 * returns the tracks keyed by output option. Each single-track helper holds at most one open
 * tracklet and throws IllegalStateException when calls come out of this order.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.algo.AbstractVariantDetectionAlgo;
import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter;
import com.zalvevio.api.base.algo.structuralvariation.signature.Signature;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.EnumMap;
import java.util.Iterator;

public final class SignatureListConsumerFactory {
	/**
	 * Shared by both helper classes for creating tracklet builders; each constructor requests its
	 * track builder from FactoryManager again.
	 */
	private static TrackFactory factory = FactoryManager.getInstance().getTrackFactory();
	private static final String SIGNATURE_TRACK = "BP";
	private static final String COVERAGE_TRACK = "COV";
	private static final String VARIANTS_TRACK = "SV";
	private static final String INDEL_TRACK = "InDel";

	public static SignatureListConsumer createSignatureListConsumer(ReadMappingObject mappingObject, boolean createBreakpoints, boolean createIndel, boolean createStructVariants, SignatureFinderInterpreter.AnalysisType type) {
		Genome genome;
		if (mappingObject instanceof MatchTrack) {
			genome = ((MatchTrack) mappingObject).getGenome();
		} else {
			genome = Genome.fromReadMapping(mappingObject.asSequenceMapping());
		}
		// Strips a trailing "(reads)" in any letter case before tags are added to output names, so
		// "Sample (READS)" becomes "Sample " with its space kept.
		String name = mappingObject.getName().replaceAll("(?i)\\(reads\\)$", "");//Reads track also have '(reads)' removed.
		return new TrackBasedSignatureConsumer(genome, name, createBreakpoints, createIndel, createStructVariants,type);
	}

	//
	// TrackConsumer
	//

	private static class TrackBasedSignatureConsumer implements SignatureListConsumer {
		private final TrackBasedSingleTrackConsumer consumer1;
		private final TrackBasedSingleTrackConsumer consumer2;
		private final TrackBasedVariantTrackConsumer consumer3;
		private final SignatureFinderInterpreter.AnalysisType analysisType;

		private TrackBasedSignatureConsumer(Genome genome, String name, boolean createBreakpoints, boolean createIndels, boolean createStructVariants, SignatureFinderInterpreter.AnalysisType type) {
			this.analysisType = type;
			if (createBreakpoints) {
				// Breakpoint features go to a track tagged COV for coverage analyses and BP
				// otherwise, and they are never split there.
				this.consumer1 = new TrackBasedSingleTrackConsumer(genome, name, type== SignatureFinderInterpreter.AnalysisType.COVERAGE ? COVERAGE_TRACK : SIGNATURE_TRACK, false);
			} else {
				this.consumer1 = null;
			}
			if (createStructVariants) {
				// Only the structural-variant track splits large features.
				this.consumer2 = new TrackBasedSingleTrackConsumer(genome, name, VARIANTS_TRACK, true);
			} else {
				this.consumer2 = null;
			}
			if (createIndels) {
				this.consumer3 = new TrackBasedVariantTrackConsumer(genome, name, INDEL_TRACK);
			} else {
				this.consumer3 = null;
			}
		}

		@Override
		public void cleanup() {
			cleanup(consumer1);
			cleanup(consumer2);
			cleanup(consumer3);
		}

		private void cleanup(Cleanupable cleanupable) {
			if (cleanupable != null) {
				cleanupable.cleanup();
			}
		}

		@Override
		public void startConsuming(ReadMapping mapping, int index) {
			Chromosome chr = mapping.getChromosome(index);
			if (consumer1 != null) {
				consumer1.startConsuming(chr);
			}
			if (consumer2 != null) {
				consumer2.startConsuming(chr);
			}
			if (consumer3 != null) {
				consumer3.startConsuming(chr);
			}
		}

		@Override
		public void endConsuming() {
			if (consumer1 != null) {
				consumer1.endConsuming();
			}
			if (consumer2 != null) {
				consumer2.endConsuming();
			}
			if (consumer3 != null) {
				consumer3.endConsuming();
			}
		}

		@Override
		public void consume(SignatureList list) {
			// Does nothing when breakpoints were not requested. Otherwise signatures are converted
			// to features lazily as the iterator is drained, using the analysis type given at
			// construction.
			if (consumer1 != null) {
				consumer1.consume(IteratorTools.getMappedIterator(list.iterator(), new Mapper<Signature, Feature>() {
					@Override
					public Feature getMappingOf(final Signature source) {
						return source.asFeature(analysisType);
					}
				}));
			}
		}

		@Override
		public void consume(final VariantList list) {
			if (consumer2 != null || consumer3 != null) {
				for (StructuralVariant sv : list) {
					// A variant that converts to Variant objects goes only to the InDel track, and
					// it is dropped when that track is off. Only variants with no Variant form
					// become features on the structural-variant track.
					Variant[] variants = sv.asVariant();
					if (variants != null) {
						if (consumer3 != null) {
							consumer3.consume(variants);
						}
					} else if (consumer2 != null) {
						consumer2.consume(sv.asFeature());
					}
				}
			}
		}

		@Override
		public EnumMap<AbstractVariantDetectionAlgo.OutputOptions, ClcObject> finish() {
			// The map holds an entry only for each track that was created.
			EnumMap<AbstractVariantDetectionAlgo.OutputOptions, ClcObject> result = new EnumMap<AbstractVariantDetectionAlgo.OutputOptions, ClcObject>(AbstractVariantDetectionAlgo.OutputOptions.class);
			if (consumer1 != null) {
				result.put(AbstractVariantDetectionAlgo.OutputOptions.SIGNATURES, consumer1.finish());
			}
			if (consumer2 != null) {
				result.put(AbstractVariantDetectionAlgo.OutputOptions.STRUCTURAL_VARIANTS, consumer2.finish());
			}
			if (consumer3 != null) {
				result.put(AbstractVariantDetectionAlgo.OutputOptions.INDELS, consumer3.finish());
			}
			return result;
		}
	}

	static class TrackBasedSingleTrackConsumer implements Cleanupable {
		/**
		 * Collects one finished tracklet per chromosome; finish returns the whole track.
		 */
		final FeatureTrackBuilder trackBuilder;
		FeatureTrackletBuilder trackletBuilder = null;
		final FeatureSplitter splitter;

		public TrackBasedSingleTrackConsumer(Genome genome, String name, String tag, boolean splitLargeFeatures) {
			this.trackBuilder = FactoryManager.getInstance().getTrackFactory().createFeatureTrackBuilder(AlgoOutputNamingTools.createExtraTaggedName(name, tag), genome);
			if (splitLargeFeatures) {
				// Features that the splitter flags are added as its parts rather than whole.
				this.splitter = new FeatureSplitter(100000);
			} else {
				this.splitter = null;
			}
		}

		public void startConsuming(Chromosome chr) {
			// Throws if a tracklet is still open, so each startConsuming needs a matching
			// endConsuming.
			if (this.trackletBuilder != null) {
				throw new IllegalStateException("Already consuming!");
			}
			this.trackletBuilder = factory.createFeatureTrackletBuilder(chr);
		}

		public void endConsuming() {
			if (this.trackletBuilder == null) {
				throw new IllegalStateException("Not consuming!");
			}
			// The finished tracklet is added before the field is cleared, so a cleanup after this
			// point releases only the track builder.
			trackBuilder.add(this.trackletBuilder.finish());
			this.trackletBuilder = null;
		}

		public void consume(Iterator<Feature> iterator) {
			if (this.trackletBuilder == null) {
				throw new IllegalStateException("Not consuming!");
			}
			while (iterator.hasNext()) {
				Feature f = iterator.next();
				if (splitter != null && splitter.shouldSplit(f)) {
					for (Feature part : splitter.split(f)) {
						this.trackletBuilder.add(part);
					}
				} else {
					this.trackletBuilder.add(f);
				}
			}
		}

		public void consume(Feature f) {
			if (this.trackletBuilder == null) {
				throw new IllegalStateException("Not consuming!");
			}
			// Calls the splitter without a null check, so this method needs an instance built with
			// splitLargeFeatures true, as the structural-variant consumer is.
			if (splitter.shouldSplit(f)) {
				for (Feature part : splitter.split(f)) {
					this.trackletBuilder.add(part);
				}
			} else {
				this.trackletBuilder.add(f);
			}
		}

		/**
		 * Only endConsuming adds tracklets to trackBuilder, so features in a tracklet that is
		 * still open are not part of the finished track.
		 */
		public ClcObject finish() {
			return trackBuilder.finish();
		}

		@Override
		public void cleanup() {
			// Releases an unfinished tracklet as well as the track builder, so cleanup can abandon
			// a run midway.
			if (this.trackletBuilder != null) {
				this.trackletBuilder.cleanup();
			}
			if (this.trackBuilder != null) {
				this.trackBuilder.cleanup();
			}
		}
	}

	private static class TrackBasedVariantTrackConsumer implements Cleanupable {
		final VariantTrackBuilder trackBuilder;
		VariantTrackletBuilder trackletBuilder = null;

		private TrackBasedVariantTrackConsumer(Genome genome, String name, String tag) {
			this.trackBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder(AlgoOutputNamingTools.createExtraTaggedName(name, tag), genome);
		}

		public void startConsuming(Chromosome chr) {
			if (this.trackletBuilder != null) {
				throw new IllegalStateException("Already consuming!");
			}
			this.trackletBuilder = factory.createVariantTrackletBuilder(chr);
		}

		public void endConsuming() {
			if (this.trackletBuilder == null) {
				throw new IllegalStateException("Not consuming!");
			}
			trackBuilder.add(this.trackletBuilder.finish());
			this.trackletBuilder = null;
		}

		public void consume(Variant[] variants) {
			if (this.trackletBuilder == null) {
				throw new IllegalStateException("Not consuming!");
			}
			// Adds the variants to the open tracklet in array order; the check above throws if no
			// tracklet is open.
			for (Variant v : variants) {
				this.trackletBuilder.add(v);
			}
		}

		public ClcObject finish() {
			return trackBuilder.finish();
		}

		@Override
		public void cleanup() {
			// Uses the same release order as the feature consumer: the open tracklet first, then
			// the track builder.
			if (this.trackletBuilder != null) {
				this.trackletBuilder.cleanup();
			}
			if (this.trackBuilder != null) {
				this.trackBuilder.cleanup();
			}
		}
	}
}
