package com.zalvevio.api.genomics.base.immune.compare;

/**
 * Output handler for compare immune repertoire.
 */
public interface CompareImmuneRepertoireOutputHandler {

	/**
	 * Output the similarities result.
	 */
	default void similarities(ImmuneRepertoireSimilarities similarities) {
	}

}
