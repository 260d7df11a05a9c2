package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

/**
 * Declares no members beyond those of SequenceMappingObject.
 */
public interface NucleotideSequenceMappingObject extends SequenceMappingObject {
	/*
	 * Marker interface for functionality that affects both SequenceCluster and the 
	 * other mapping handling classes.
	 */
}
