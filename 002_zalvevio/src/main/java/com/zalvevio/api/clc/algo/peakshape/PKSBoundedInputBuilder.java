package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Builds the inputs for the profile algorithms. Each setter returns a builder, so calls can be
 * chained, and call() produces the mapping. The of... methods fix the coverage form for the given
 * tracks: FORWARD_REVERSE for transcription factor data, ALIGNED for broad peaks and RAW for plain
 * mapping coverage.
 */
public interface PKSBoundedInputBuilder extends Callable<PKSBoundedInputMapping>{
	/**
	 * @param filter a filtered placed region of interest
	 * @param chipseq the chip-seq tracks of interest
	 */
	PKSBoundedInputBuilder fromFilter(Plot filter, Collection<? extends ClcObject> chipseq);
	
	/**
	 * Uses plus and minus coverage of the chip-seq read mapping as an input
	 */
	PKSBoundedInputBuilder withChIPseqForwardReverse(ReadMappingObject rmo);
	
	/**
	 * Uses the plus+minus coverage of the chip-seq read mapping as an input
	 */
	PKSBoundedInputBuilder withChIPseqAligned(ReadMappingObject rmo);
	
	/**
	 * Uses a normalized input as an input
	 */
	PKSBoundedInputBuilder withNormalizedInput(GraphTrack control);
	
	/**
	 * Set the tracking activity
	 */
	PKSBoundedInputBuilder activity(Activity activity);
	
	/**
	 * @throw AlgoException if data is not compatible
	 */
	PKSBoundedInputMapping call() throws InterruptedException, AlgoException;
	
	/**
	 * Force uses of FORWARD_REVERSE versions
	 * @param chipseq the chip-seq tracks of interest
	 */
	PKSBoundedInputBuilder ofTranscriptionFactorChIPseq(Collection<? extends ClcObject> chipseq);
	
	/**
	 * Force uses of ALIGNED versions
	 * @param chipseq the chip-seq tracks of interest
	 */
	PKSBoundedInputBuilder ofBroadPeakChIPseq(Collection<? extends ClcObject> chipseq);
	
	/**
	 * Force uses of RAW versions
	 * @param chipseq the chip-seq tracks of interest
	 */
	PKSBoundedInputBuilder ofMappingCoverage(Collection<? extends ClcObject> chipseq);
}
