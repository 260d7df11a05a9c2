/*
 * Supplies the receiver to which an algorithm reports metadata values. of wraps a fixed receiver
 * and returns it on every request. failing builds a source that throws an AlgoWarningException
 * with its message on every request. TOO_LATE is a shared failing source for requests made after
 * calculation has finished.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.AlgoWarningException;

public interface MetadataValueReceiverSource {

    MetadataValueReceiver getMetadataValueReceiver() throws AlgoWarningException;

    static MetadataValueReceiverSource of( MetadataValueReceiver metadataValueReceiver ) {
        return new GivenMetadataValueReceiverSource( metadataValueReceiver );
    }
    static MetadataValueReceiverSource failing( String exceptionMessage ) {
        return new FailingMetadataValueReceiverSource( exceptionMessage );
    }

    /**
     * This one shared instance is handed out wherever contributions are no longer accepted, so
     * every late request fails with the same warning.
     */
    MetadataValueReceiverSource TOO_LATE = failing("Cannot constribute to metadata results after calculate has finished");

    static class GivenMetadataValueReceiverSource implements MetadataValueReceiverSource {
        private final MetadataValueReceiver metadataValueReceiver;

        public GivenMetadataValueReceiverSource( MetadataValueReceiver metadataValueReceiver ) {
            this.metadataValueReceiver = metadataValueReceiver;
        }

        @Override
        public MetadataValueReceiver getMetadataValueReceiver() throws AlgoWarningException {
            return metadataValueReceiver;
        }
    }

    /**
     * Never returns a receiver; every call throws an AlgoWarningException with the stored message.
     */
    static class FailingMetadataValueReceiverSource implements MetadataValueReceiverSource {
        private final String message;

        public FailingMetadataValueReceiverSource( String message ) {
            this.message = message ;
        }

        @Override
        public MetadataValueReceiver getMetadataValueReceiver() throws AlgoWarningException {
            throw new AlgoWarningException( message );
        }
    }

}
