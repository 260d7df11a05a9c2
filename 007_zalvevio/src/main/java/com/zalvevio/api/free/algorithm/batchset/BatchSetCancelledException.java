/*
 * Checked exception that BatchSetCallback.checkStop throws to signal that batch set work should
 * stop.
 */
package com.zalvevio.api.free.algorithm.batchset;

public class BatchSetCancelledException extends Exception {
	private static final long serialVersionUID = 1L;
}
