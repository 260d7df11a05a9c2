/*
 * Callback whose checkStop never throws, so work run with NULL_INSTANCE cannot be cancelled
 * through it.
 */
package com.zalvevio.api.free.algorithm.batchset;

public class NullBatchSetCallback implements BatchSetCallback {

	public static final BatchSetCallback NULL_INSTANCE = new NullBatchSetCallback();

	@Override
	public void checkStop() {
		// Do nothing
	}

}
