/*
 * Connects primer-dimer trimming to AbstractTrimmerFactory. One PrimerDimerHandler is created
 * lazily and reused for every chromosome, so its used-primer counts build up into the single track
 * that getUsedPrimerDimerTrack finishes. Each chromosome only restarts the handler and gives it
 * that chromosome's realignment queue. Trimmed regions become features made by the shared
 * PrimerDimerFeatureFactory.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentHandler;
import com.zalvevio.api.clc.algorithms.localalignment.primertrim.PrimerDimerTrimHandlerFactory;
import com.zalvevio.api.clc.algorithms.localalignment.primertrim.PrimerDimerTrimHandlerFactoryArguments;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.AbstractTrimmerFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.FeatureFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.RealignmentQueue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

class PrimerDimerLocalAlignmentFactory extends AbstractTrimmerFactory implements
        PrimerDimerTrimHandlerFactory {
	public static final int UNOBFUSCATED = 0;
	private PrimerDimerHandler handler;
	private FeatureTrack primerDimerTrack;
	private int primerOverflowTrim;

	public PrimerDimerLocalAlignmentFactory(
			PrimerDimerTrimHandlerFactoryArguments arguments) {
		// Unpacks the arguments into the match track, primer-dimer track, overflow trim, output
		// handler and algorithm.
		this(arguments.getMatchTrack(),arguments.getPrimerDimerTrack(),arguments.getPrimerOverflowTrim(),arguments.getOutputHandler(),arguments.getAlgo());

	}

	private PrimerDimerLocalAlignmentFactory(MatchTrack matchTrack,
			FeatureTrack primerDimerTrack, int primerOverflowTrim, OutputHandler outputHandler,Algo algo) {
		super(matchTrack, outputHandler,algo);
		this.primerDimerTrack = primerDimerTrack;
		this.primerOverflowTrim = primerOverflowTrim;
	}

	private static final FactoryManager factoryManager = FactoryManager.getInstance();
	private static final TrackFactory trackFactory = factoryManager.getTrackFactory();

	/**
	 * Holds no state, so one static instance serves every factory and handler.
	 */
	private static final FeatureFactory featureFactory = new PrimerDimerFeatureFactory();

	@Override
	protected LocalAlignmentHandler createLocalAlignmentHandler(Chromosome c, RealignmentQueue queue) {
		// Created for the first chromosome only; later calls reuse it so counts from all
		// chromosomes reach the same used track.
		if (handler == null) {
			handler= new PrimerDimerHandler(primerDimerTrack, primerOverflowTrim, featureFactory);
		}
		// Flushes the previous chromosome's tracklet and loads this chromosome's primer-dimer
		// features before any alignment is handled.
		handler.startChromosome(c);
		handler.setQueue(queue);

		return handler;
	}

	@Override
	protected FeatureFactory getFeatureFactory() {
		return featureFactory;
	}

	@Override
	public MatchTrackBuilder createMatchTrackBuilder(MatchTrack sourceMatch) {
		Genome genome = sourceMatch.getGenome();
		// The output track takes the source match object's name with " trimmed reads" appended,
		// and the source genome.
		return trackFactory.createMatchTrackBuilder(sourceMatch
				.getObject().getName()+" trimmed reads", genome);
	}

	private  final static class PrimerDimerFeatureFactory implements FeatureFactory {

		@Override
		public TrimRegionAtSequenceEndStrategy getTrimAtSequenceEndStrategy() {
			return TrimRegionAtSequenceEndStrategy.FROM_TRIM_START;
		}

		@Override
		public Feature createFeature(Region matchedRegion) {
			// Each trimmed stretch becomes a TRIMMED_REGION feature named "Primer dimer trim" over
			// the matched region.
			return new Feature("Primer dimer trim", matchedRegion, FeatureTypes.TRIMMED_REGION);
		}
	}
	@Override
	public FeatureTrack getUsedPrimerDimerTrack() {
		// Needs the handler made by createLocalAlignmentHandler; finishing also flushes the
		// chromosome handled last.
		return handler.finishTrack();
	}
}
