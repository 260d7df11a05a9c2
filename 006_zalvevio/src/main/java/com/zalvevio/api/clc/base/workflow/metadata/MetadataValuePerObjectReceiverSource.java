/*
 * Gives callers either a per-object receiver or an AlgoWarningException. The method of returns a
 * source that hands back a fixed receiver, and failing returns one that throws with the given
 * message on every call. TOO_LATE is a single shared failing source. Both nested classes are
 * public and can also be constructed directly.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.AlgoWarningException;

/**
 * Provides a {@link MetadataValuePerObjectReceiver}, or fails with an {@link AlgoWarningException} when none is available.
 */
public interface MetadataValuePerObjectReceiverSource {

    MetadataValuePerObjectReceiver getMetadataValuePerObjectReceiver() throws AlgoWarningException;

    static MetadataValuePerObjectReceiverSource of(MetadataValuePerObjectReceiver metadataValueReceiver) {
        return new GivenMetadataValuePerObjectReceiverSource(metadataValueReceiver);
    }

    static MetadataValuePerObjectReceiverSource failing(String message) {
        return new FailingMetadataValuePerObjectReceiverSource(message);
    }

    /**
     * As an interface field this is implicitly public, static and final. It is created once, when
     * the interface is initialised, and shared by all users.
     */
    MetadataValuePerObjectReceiverSource TOO_LATE = failing("Cannot contribute to metadata results after calculate has finished");

    class GivenMetadataValuePerObjectReceiverSource implements MetadataValuePerObjectReceiverSource {

        private final MetadataValuePerObjectReceiver metadataValuePerObjectReceiver;

        public GivenMetadataValuePerObjectReceiverSource(MetadataValuePerObjectReceiver metadataValuePerObjectReceiver) {
            this.metadataValuePerObjectReceiver = metadataValuePerObjectReceiver;
        }

        @Override
        public MetadataValuePerObjectReceiver getMetadataValuePerObjectReceiver() throws AlgoWarningException {
            // Returns the same receiver given at construction on every call.
            return this.metadataValuePerObjectReceiver;
        }

    }

    class FailingMetadataValuePerObjectReceiverSource implements MetadataValuePerObjectReceiverSource {

        private final String message;

        public FailingMetadataValuePerObjectReceiverSource(String message) {
            this.message = message;
        }

        @Override
        public MetadataValuePerObjectReceiver getMetadataValuePerObjectReceiver() throws AlgoWarningException {
            // Throws on every call; the message is fixed at construction.
            throw new AlgoWarningException(message);
        }

    }
}
