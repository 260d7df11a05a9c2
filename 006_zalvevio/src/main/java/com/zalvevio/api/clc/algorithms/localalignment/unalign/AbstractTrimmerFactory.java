/*
 * Builds a new match track one chromosome at a time, with subclasses supplying the track builder,
 * the per-chromosome handler and a feature factory. The constructor makes the track builder once.
 * startChromosome makes a fresh tracklet builder and a RealignmentQueue created around it, then
 * passes the queue to the subclass handler. endChromosome finishes the queue and then the
 * tracklet, against that chromosome's reference sequence, and adds the tracklet to the track. Each
 * startChromosome therefore needs a matching endChromosome before the next chromosome starts.
 * finish returns the built track, and cleanup releases the builders.
 */
package com.zalvevio.api.clc.algorithms.localalignment.unalign;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentHandler;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentHandlerFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

public abstract class AbstractTrimmerFactory implements LocalAlignmentHandlerFactory, Cleanupable {

	
	private static final FactoryManager FACTORY_MANAGER = FactoryManager.getInstance();
	private static final TrackFactory TRACK_FACTORY = FACTORY_MANAGER.getTrackFactory();
	
	
	private final MatchTrack matchTrack;
	private MatchTrackBuilder matchTrackBuilder;
	private MatchTrackletBuilder matchTrackletBuilder;
	private RealignmentQueue realignmentQueue;
	private OutputHandler handler;
	private Algo algo;
	
	public AbstractTrimmerFactory(MatchTrack matchTrack, OutputHandler handler, Algo algo) {
		this.matchTrack = matchTrack;
		this.handler = handler;
		this.algo = algo;
		// createMatchTrackBuilder is called inside this constructor, before any subclass
		// constructor body runs, so an override cannot rely on fields the subclass sets itself.
		matchTrackBuilder = createMatchTrackBuilder(matchTrack);
	}
	
	
	// *** Public concrete methods ***
	
	@Override
	public LocalAlignmentHandler startChromosome(Chromosome c, Activity activity) {
		// Both the tracklet builder and the queue are replaced on every call, so the previous
		// chromosome must already be closed by endChromosome.
		matchTrackletBuilder = createMatchTrackletBuilder(c);
		realignmentQueue = new RealignmentQueue(matchTrackletBuilder);
		
		activity.setCurrentActivity("Processing " + c.getName());
		handler.postStatus("Processing " + c.getName(), algo);
		
		return createLocalAlignmentHandler(c,realignmentQueue);
	}
	
	@Override
	public void endChromosome(Chromosome c, Activity activity) throws InterruptedException {
		// The queue is finished before the tracklet builder it was created with is finished.
		realignmentQueue.finish();
		// The reference for this chromosome is read from the input track, and the tracklet is
		// finished against it.
		SymbolSource referenceSequence = matchTrack.getReferenceSequence(c);
		MatchTracklet matchTracklet = matchTrackletBuilder.finish(referenceSequence,activity);
		matchTrackBuilder.add(matchTracklet);
	}
	
	public MatchTrack finish() {
		return matchTrackBuilder.finish();
	}
	
	@Override
	public void cleanup() {
		matchTrackBuilder.cleanup();
		// The tracklet builder stays null until the first startChromosome, so cleanup before any
		// chromosome only cleans the track builder.
		if (matchTrackletBuilder != null) {
			matchTrackletBuilder.cleanup();
		}
	}	
	
	// *** Private methods ***
	
	private MatchTrackletBuilder createMatchTrackletBuilder(Chromosome c) {
		return TRACK_FACTORY.createMatchTrackletBuilder(c);
	}

	
	// *** Protected abstract methods ***
	
	protected abstract MatchTrackBuilder createMatchTrackBuilder(MatchTrack matchTrack);

	/**
	 * Return a LocalAlignmentHandler instance
	 */
	protected abstract LocalAlignmentHandler createLocalAlignmentHandler(Chromosome c, RealignmentQueue realignmentQueue); 

	protected abstract FeatureFactory getFeatureFactory();
	
}
