/*
 * Turns per-chromosome signature and variant lists into genome-wide output tracks for a structural
 * variant analysis. The factory gets a genome and a base name from a read mapping. It returns a
 * composite consumer that owns up to three per-track consumers: a feature track for signatures or
 * coverage, a feature track for structural variants, and a variant track for indels. Callers must
 * bracket each chromosome with startConsuming and endConsuming and make their consume calls in
 * between. finish then gathers the built tracks keyed by output option, and cleanup releases
 * whatever builders are still held.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.algo.AbstractVariantDetectionAlgo.OutputOptions;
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
	 * Looked up once when the class loads. The tracklet builders below come from this shared
	 * factory, while each track builder asks FactoryManager again in its constructor.
	 */
	private static TrackFactory factory = FactoryManager.getInstance().getTrackFactory();

	/**
	 * These suffixes are tagged onto the output name so the tracks can be told apart;
	 * SIGNATURE_TRACK or COVERAGE_TRACK is picked by analysis type.
	 */
	private final static String SIGNATURE_TRACK = "BP";
	private final static String COVERAGE_TRACK = "COV";
	private final static String VARIANTS_TRACK = "SV";
	private final static String INDEL_TRACK = "InDel";

	/**
	 * A MatchTrack already carries its genome; any other mapping has a genome derived from its
	 * sequence mapping. Only the outputs whose flags are true get a consumer.
	 */
	public static SignatureListConsumer createSignatureListConsumer(ReadMappingObject mapping, boolean withSignatures, boolean withIndels, boolean withVariants, SignatureFinderInterpreter.AnalysisType analysisType) {
		Genome genome;
		if(mapping instanceof MatchTrack) {
			genome = ((MatchTrack) mapping).getGenome();
		} else {
        	genome = Genome.fromReadMapping(mapping.asSequenceMapping());
		}
        // Strips a trailing "(reads)" in any letter case but keeps the space before it, so "Tumor
        // (Reads)" becomes "Tumor ".
        String name = mapping.getName().replaceAll("(?i)\\(reads\\)$", "");
		return new TrackBasedSignatureConsumer(genome, name, withSignatures, withIndels, withVariants, analysisType);
	}

	/**
	 * Throws IllegalStateException when the condition is false; the per-track consumers use it to
	 * enforce the start, consume, end order.
	 */
	private static void assertState(boolean condition, String message) {
		if(!condition) {
			throw new IllegalStateException(message);
		}
	}

	private static class TrackBasedSignatureConsumer implements SignatureListConsumer {
		
		/**
		 * consumer1 writes signatures, consumer2 structural variants and consumer3 indels. Each is
		 * null when its output was not requested, so every use below checks for null first.
		 */
		private final TrackBasedSingleTrackConsumer consumer1;
		private final TrackBasedSingleTrackConsumer consumer2;
		private final TrackBasedVariantTrackConsumer consumer3;
		private final SignatureFinderInterpreter.AnalysisType analysisType;
		
		private TrackBasedSignatureConsumer(Genome g, String name, boolean signature, boolean indel, boolean variant, SignatureFinderInterpreter.AnalysisType analysisType) {
			this.analysisType = analysisType;
			
			if(signature) {
				// A COVERAGE analysis tags this track "COV" and any other analysis tags it "BP".
				// Signature features are never split.
				consumer1 = new TrackBasedSingleTrackConsumer(g, name, analysisType == SignatureFinderInterpreter.AnalysisType.COVERAGE ? COVERAGE_TRACK : SIGNATURE_TRACK, false);
			} else {
				consumer1 = null;
			}
			if(variant) {
				// The structural variant track is the only feature track built with a splitter, so
				// its long features can be cut into pieces.
				consumer2 = new TrackBasedSingleTrackConsumer(g, name, VARIANTS_TRACK, true);
			} else {
				consumer2 = null;
			}
			if(indel) {
				consumer3 = new TrackBasedVariantTrackConsumer(g, name, INDEL_TRACK);
			} else {
				consumer3 = null;
			}
		}

		@Override
		public void cleanup() {
			cleanup(consumer1);
			cleanup(consumer2);
			cleanup(consumer3);
		}
		/**
		 * Skips consumers that were not created.
		 */
		private void cleanup(Cleanupable cleanupable) {
			if(cleanupable != null) {
				cleanupable.cleanup();
			}
		}
		@Override
		public void startConsuming(ReadMapping mapping, int chr) {
			// Every active consumer gets the same Chromosome object, so their tracklets cover the
			// same sequence.
			final Chromosome c = mapping.getChromosome(chr);
			if(consumer1 != null) {
				consumer1.startConsuming(c);
			}
			if(consumer2 != null) {
				consumer2.startConsuming(c);
			}
			if(consumer3 != null) {
				consumer3.startConsuming(c);
			}
		}
		@Override
		public void endConsuming() {
			if(consumer1 != null) {
				consumer1.endConsuming();
			}
			if(consumer2 != null) {
				consumer2.endConsuming();
			}
			if(consumer3 != null) {
				consumer3.endConsuming();
			}
		}
		@Override
		public void consume(SignatureList signatures) {
			if(consumer1 != null) {
				// Signatures become features lazily through a mapped iterator, using this
				// consumer's analysis type so the annotations match the selected table columns.
				consumer1.consume(IteratorTools.getMappedIterator(signatures.iterator(), new Mapper<Signature, Feature>(){
					@Override
					public Feature getMappingOf(Signature original) {
						return original.asFeature(analysisType);
					}}));
			}
		}
		@Override
		public void consume(VariantList variants) {
			// Returns early so the list is not walked when neither variant output is wanted.
			if(consumer2 == null && consumer3 == null) return;
			for(final StructuralVariant v : variants) {
				// A structural variant that converts to a Variant array goes to the indel track.
				// One that returns null is written as a feature on the SV track. If the chosen
				// track was not requested, the entry is dropped.
				final Variant[] tmp = v.asVariant();
				if(tmp != null) {
					if(consumer3 != null) {
						consumer3.consume(tmp);
					}
				} else {
					if(consumer2 != null) {
						consumer2.consume(v.asFeature());
					}
				}
			}
		}

		@Override
		public EnumMap<OutputOptions, ClcObject> finish() {
			// Holds entries only for the outputs that were requested; the map is empty when none
			// were.
			EnumMap<OutputOptions, ClcObject> map = new EnumMap<OutputOptions, ClcObject>(OutputOptions.class);
			if(consumer1 != null) {
				map.put(OutputOptions.SIGNATURES, consumer1.finish());
			}
			if(consumer2 != null) {
				map.put(OutputOptions.STRUCTURAL_VARIANTS, consumer2.finish());
			}
			if(consumer3 != null) {
				map.put(OutputOptions.INDELS, consumer3.finish());
			}
			return map;
		}
	}
	
	
	/**
	 * Collects features for one chromosome at a time in a tracklet builder and adds each finished
	 * tracklet to the genome-wide track builder. trackletBuilder is non-null exactly between
	 * startConsuming and endConsuming.
	 */
	static class TrackBasedSingleTrackConsumer implements Cleanupable {
		
		final FeatureTrackBuilder trackBuilder;
		FeatureTrackletBuilder trackletBuilder = null;
		final FeatureSplitter splitter;
		
		public TrackBasedSingleTrackConsumer(Genome g, String name, String extraInfo, boolean split) {
			trackBuilder = FactoryManager.getInstance().getTrackFactory().createFeatureTrackBuilder(AlgoOutputNamingTools.createExtraTaggedName(name, extraInfo), g);
			if(split) {
				// Features for which the splitter's shouldSplit is true are replaced by the pieces
				// its split returns; the threshold given is 100000.
				splitter = new FeatureSplitter(100000);
			} else {
				splitter = null;
			}
		}
		
		public void startConsuming(final Chromosome c) {
			assertState(trackletBuilder == null, "Already consuming!");
			trackletBuilder = factory.createFeatureTrackletBuilder(c);

		}
		public void endConsuming() {
			assertState(trackletBuilder != null, "Not consuming!");
			// The tracklet is handed to the track, then the field is reset so the next
			// chromosome's startConsuming passes its check.
			trackBuilder.add(trackletBuilder.finish());
			trackletBuilder = null;
		}

		public void consume(Iterator<Feature> it) {
			assertState(trackletBuilder != null, "Not consuming!");
			while(it.hasNext()) {
				final Feature regionFeature = it.next();
				// The null check lets signature tracks, which have no splitter, add each feature
				// unchanged.
				if(splitter != null && splitter.shouldSplit(regionFeature)) {
					for(final Feature f : splitter.split(regionFeature)) {
						trackletBuilder.add(f);
					}
				} else {
					trackletBuilder.add(regionFeature);
				}
			}
		}
		
		public void consume(Feature regionFeature) {
			assertState(trackletBuilder != null, "Not consuming!");
			// Only the composite's consumer2 calls this method, and consumer2 is always built with
			// a splitter.
			if(splitter.shouldSplit(regionFeature)) {
				for(final Feature f : splitter.split(regionFeature)) {
					trackletBuilder.add(f);
				}
			} else {
				trackletBuilder.add(regionFeature);
			}
		}
		
		public ClcObject	finish() {
			return trackBuilder.finish();
		}

		@Override
		public void cleanup() {
			// Releases the open tracklet, if any, before the track builder.
			if(trackletBuilder != null) {
				trackletBuilder.cleanup();
			}
			if(trackBuilder != null) {
				trackBuilder.cleanup();
			}
		}
	}
	
	/**
	 * Follows the same start, consume, end protocol as the feature consumer, but its tracklets
	 * hold Variant objects and no features are ever split.
	 */
	private static class TrackBasedVariantTrackConsumer implements Cleanupable {
		
		final VariantTrackBuilder trackBuilder;
		VariantTrackletBuilder trackletBuilder = null;
		
		private TrackBasedVariantTrackConsumer(Genome g, String name, String extraInfo) {
			trackBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder(AlgoOutputNamingTools.createExtraTaggedName(name, extraInfo), g);
	    }
		
		public void startConsuming(final Chromosome c) {
			assertState(trackletBuilder == null, "Already consuming!");
			trackletBuilder = factory.createVariantTrackletBuilder(c);
		}

		public void endConsuming() {
			assertState(trackletBuilder != null, "Not consuming!");
			trackBuilder.add((Tracklet) trackletBuilder.finish());
			trackletBuilder = null;
		}

		public void consume(Variant[] vs) {
			assertState(trackletBuilder != null, "Not consuming!");
			// Adds the variants in array order; an empty array adds nothing but still needs an
			// open tracklet.
			for(final Variant v : vs) {
				trackletBuilder.add(v);
			}
		}

		public ClcObject finish() {
			return trackBuilder.finish();
		}

		@Override
		public void cleanup() {
			if(trackletBuilder != null) {
				trackletBuilder.cleanup();
			}
			if(trackBuilder != null) {
				trackBuilder.cleanup();
			}
		}

	};

}
