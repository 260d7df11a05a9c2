/*
 * Unchecked wrapper for a BatchSetCancelledException the caller did not expect, such as one raised
 * despite a non-cancelling callback, keeping it as the cause.
 */
package com.zalvevio.api.free.algorithm.batchset;

public class UnexpectedBatchSetCancelledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnexpectedBatchSetCancelledException(BatchSetCancelledException e) {
		super("Got unexpected cancellation of batch set determination", e);
	}
}
