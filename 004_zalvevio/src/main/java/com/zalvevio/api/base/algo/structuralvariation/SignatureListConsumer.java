package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.algo.AbstractVariantDetectionAlgo;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;

import java.util.EnumMap;

/**
 * This is an interface implemented by classes that consume signatures and variants
 * either directly for the mappings or on the output of a signature list, variant list 
 * (both requires a signature list).
 * 
 */
public interface SignatureListConsumer extends Cleanupable {

	/**
	 * The mapping and maximum contig length are passed before any signatures or variants are
	 * consumed.
	 */
	public void startConsuming(ReadMapping mapping, int maxContigLength);
	
	public void endConsuming();
	
	public void consume(SignatureList signatures);
	
	public void consume(VariantList variants);
	
	/**
	 * EnumMap keeps results in OutputOptions declaration order.
	 */
	public EnumMap<AbstractVariantDetectionAlgo.OutputOptions,ClcObject> finish();
}
