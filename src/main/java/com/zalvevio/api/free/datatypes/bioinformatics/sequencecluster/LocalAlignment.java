package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

/**
 * A match of a match list: a read aligned to the main sequence, seen both as a scattered local
 * alignment (its children) and as one basic local alignment over its whole span.
 */
public interface LocalAlignment extends ScatteredLocalAlignment, BasicLocalAlignment {

	/**
	 * The position multiplier of the match sequence: 1 where each alignment position stands for
	 * one sequence position, 2 for every second position, and so on.
	 */
	public int getStep();
}
