/*
 * Polled through checkStop during batch set work such as MultiSelectStep.getBatches, which a throw
 * from it cancels.
 */
package com.zalvevio.api.free.algorithm.batchset;

public interface BatchSetCallback {

	void checkStop() throws BatchSetCancelledException;

}
