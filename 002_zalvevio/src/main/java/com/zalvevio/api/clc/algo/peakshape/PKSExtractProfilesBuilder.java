/*
 * Fluent builder for profile extraction: each setter returns the builder, so inputs, a window
 * around region centers or a resize length, the regions and an activity can be chained before call
 * produces the ProfileList.
 */
package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Callable<ProfileList> algorithm
 
 */
public interface PKSExtractProfilesBuilder extends Callable<ProfileList> {
	
	PKSExtractProfilesBuilder input(List<PKSBoundedInput> inputs);

	PKSExtractProfilesBuilder extractAroundCenter(int nBefore, int nAfter);
	
	PKSExtractProfilesBuilder extractResize(int nResize);
	
	PKSExtractProfilesBuilder regions(FeatureTrack featureTrack);

	PKSExtractProfilesBuilder activity(Activity activity);
	
	/**
	 * Narrows the Callable contract so that callers handle only InterruptedException.
	 */
	@Override
	ProfileList call() throws InterruptedException;
}
