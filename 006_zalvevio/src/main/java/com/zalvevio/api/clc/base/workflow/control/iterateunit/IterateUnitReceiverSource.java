/*
 * Hands out the receiver for iterate unit names on request, so a source can either return a fixed
 * receiver or refuse with a warning. The two static factories build the nested implementations. A
 * caller asks the source each time it needs a receiver, so the answer depends on which source is
 * set at that moment.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.algorithm.AlgoWarningException;

public interface IterateUnitReceiverSource {

	IterateUnitReceiver getIterateUnitReceiver() throws AlgoWarningException;

	static IterateUnitReceiverSource of(IterateUnitReceiver iterateUnitReceiver) {
		return new GivenIterateUnitReceiverSource(iterateUnitReceiver);
	}

	static IterateUnitReceiverSource failing(String message) {
		return new FailingIterateUnitReceiverSource(message);
	}

	/**
	 * Shared source that throws a warning on every request, for contributions attempted after
	 * calculation has finished.
	 */
	IterateUnitReceiverSource TOO_LATE = failing("Cannot contribute to iterate metadata after calculate has finished");

	class GivenIterateUnitReceiverSource implements IterateUnitReceiverSource {

		private final IterateUnitReceiver iterateMetadataValueReceiver;

		public GivenIterateUnitReceiverSource(IterateUnitReceiver iterateMetadataValueReceiver) {
			this.iterateMetadataValueReceiver = iterateMetadataValueReceiver;
		}

		@Override
		public IterateUnitReceiver getIterateUnitReceiver() throws AlgoWarningException {
			return iterateMetadataValueReceiver;
		}

	}

	class FailingIterateUnitReceiverSource implements IterateUnitReceiverSource {

		private final String message;

		public FailingIterateUnitReceiverSource(String message) {
			this.message = message;
		}

		@Override
		public IterateUnitReceiver getIterateUnitReceiver() throws AlgoWarningException {
			// Throws on every call instead of returning null, so a late contributor gets the
			// stored message as a warning.
			throw new AlgoWarningException(message);
		}

	}

}
