package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

/**
 * Wrapper class associating an index of a {@link ScatteredLocalAlignment} in a {@link SequenceCluster}
 * to the {@link ScatteredLocalAlignment} object itself.
 * 
 */
public class ScatteredLocalAlignmentWrapper {

	/**
	 * Position of the alignment in its SequenceCluster, fixed at construction.
	 */
	private int index;
	private ScatteredLocalAlignment sla;
	
	ScatteredLocalAlignmentWrapper(int i, ScatteredLocalAlignment s) {
		index = i;
		sla = s;
	}
	
	public int getIndex() {
		return index;
	}
	
	public ScatteredLocalAlignment getRead() {
		return sla;
	}
}
