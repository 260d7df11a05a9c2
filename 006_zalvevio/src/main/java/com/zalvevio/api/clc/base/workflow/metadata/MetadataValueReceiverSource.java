/*
 * Follows the same pattern for MetadataValueReceiver: of wraps a given receiver, and failing
 * yields a source whose getter throws AlgoWarningException with its message. TOO_LATE is a shared
 * failing instance.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.AlgoWarningException;

/**
 * Provides a {@link MetadataValueReceiver}, or fails with an {@link AlgoWarningException} when none is available.
 */
public interface MetadataValueReceiverSource {

	MetadataValueReceiver getMetadataValueReceiver() throws AlgoWarningException;

	static MetadataValueReceiverSource of(MetadataValueReceiver metadataValueReceiver) {
		return new GivenMetadataValueReceiverSource(metadataValueReceiver);
	}

	static MetadataValueReceiverSource failing(String message) {
		return new FailingMetadataValueReceiverSource(message);
	}

	/**
	 * Created once and shared, so every caller using TOO_LATE gets the same message.
	 */
	static final MetadataValueReceiverSource TOO_LATE = failing("Cannot constribute to metadata results after calculate has finished");

	public static class GivenMetadataValueReceiverSource implements MetadataValueReceiverSource {

		private final MetadataValueReceiver metadataValueReceiver;

		public GivenMetadataValueReceiverSource(MetadataValueReceiver metadataValueReceiver) {
			this.metadataValueReceiver = metadataValueReceiver;
		}

		public MetadataValueReceiver getMetadataValueReceiver() throws AlgoWarningException {
			return this.metadataValueReceiver;
		}

	}

	public static class FailingMetadataValueReceiverSource implements MetadataValueReceiverSource {

		private final String message;

		public FailingMetadataValueReceiverSource(String message) {
			this.message = message;
		}

		public MetadataValueReceiver getMetadataValueReceiver() throws AlgoWarningException {
			// Throws on each call instead of returning null, so callers must handle
			// AlgoWarningException.
			throw new AlgoWarningException(message);
		}

	}

}
