/*
 * Adds to the Aligner2 contract one accessor that returns an int.
 */
package com.zalvevio.base.algo.alignment;

public interface TracebackAligner extends Aligner2 {

	int getAligner();

}
