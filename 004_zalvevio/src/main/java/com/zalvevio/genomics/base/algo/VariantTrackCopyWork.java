/*
 * Copies one chromosome's variant tracklet into a target track builder while dropping variants
 * whose alteration is a reference alteration. doWork builds a separate tracklet and registers its
 * builder with the temporary object manager, so it can be cleaned up if the run stops before
 * results are flushed. flushResults needs doWork to have run first. It finishes that tracklet,
 * hands it to the target builder and deregisters the builder.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

/**
 * Create a new variant track with reference variants left out (a compressed variant track)
 *
 */
class VariantTrackCopyWork extends WorkItem {

	// Source and target
	private VariantTracklet sourceTracklet;
	/**
	 * Destination passed in from outside; this item adds its finished tracklet to it only in
	 * flushResults.
	 */
	private VariantTrackBuilder targetTrackBuilder;
	
	// Processing
	private VariantTrackletBuilder trackletBuilder;
		
	private Activity activity;
	private TemporaryObjectManager temporaryObjects;

	VariantTrackCopyWork(VariantTracklet sourceTracklet, VariantTrackBuilder targetTrackBuilder, TemporaryObjectManager temporaryObjects, Activity activity) {
		this.sourceTracklet = sourceTracklet;
		this.targetTrackBuilder = targetTrackBuilder;
		this.activity = activity;
		this.temporaryObjects = temporaryObjects;
	}

	@Override
	protected void doWork() throws AlgoException, InterruptedException {
		this.trackletBuilder = VariantTrackOps.trackFactory.createVariantTrackletBuilder(this.sourceTracklet.getChromosome());
		temporaryObjects.registerCleanupable(this.trackletBuilder);
		double total = sourceTracklet.getVariantCount().intValue();
		// An empty source still leaves a registered, empty builder, so flushResults adds an empty
		// tracklet for this chromosome.
		if (total == 0) {
			return;
		}
		int count = 0;
		double progress = 0;
		TrackCursor cursor = this.sourceTracklet.getCursor();
		while ( cursor.hasNext() ) {
			Variant next = (Variant) cursor.next().get();
			if (! (next.getSequenceAlteration() instanceof ReferenceSequenceAlteration) ) {
				this.trackletBuilder.add(next);
			}
			// Every 10000 variants, progress grows by 10000/total and a stop request is checked,
			// so cancellation is noticed between batches.
			if (++count == 10000) {
				progress += (double) count / total;
				this.activity.setProgress(progress);
				this.activity.checkStop();
				count = 0;
			}
		}
		this.activity.setProgress(1);
	}

	@Override
	protected void flushResults() throws AlgoException, InterruptedException {
		this.targetTrackBuilder.add( (VariantTracklet) this.trackletBuilder.finish() );
		this.temporaryObjects.deregisterCleanupable(this.trackletBuilder);
	}
}
