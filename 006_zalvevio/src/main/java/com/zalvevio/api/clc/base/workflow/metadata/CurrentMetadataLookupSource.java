/*
 * Supplies a current-metadata lookup, either by returning a fixed one or by always throwing
 * IllegalStateException with a given message. TOO_LATE is a shared failing source whose message
 * says a lookup is no longer possible after calculate has finished.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

public interface CurrentMetadataLookupSource {

    CurrentMetadataLookup getCurrentMetadataLookup();

    static CurrentMetadataLookupSource of(final CurrentMetadataLookup currentMetadataLookup) {
        return new GivenCurrentMetadataLookupSource(currentMetadataLookup);
    }

    static CurrentMetadataLookupSource failing(final String message) {
        return new FailingCurrentMetadataLookupSource(message);
    }

    /**
     * A single shared instance, created once when the interface is initialized, so all users get
     * the same object.
     */
    CurrentMetadataLookupSource TOO_LATE = failing("Cannot look up current metadata after calculate has finished");

    class GivenCurrentMetadataLookupSource implements CurrentMetadataLookupSource {
        private final CurrentMetadataLookup currentMetadataLookup;
        public GivenCurrentMetadataLookupSource(CurrentMetadataLookup currentMetadataLookup) {
            this.currentMetadataLookup = currentMetadataLookup;
        }
        @Override
        public CurrentMetadataLookup getCurrentMetadataLookup() {
            return currentMetadataLookup;
        }
    }

    class FailingCurrentMetadataLookupSource implements CurrentMetadataLookupSource {
        private final String message;
        public FailingCurrentMetadataLookupSource(String message) {
            this.message = message;
        }
        @Override
        public CurrentMetadataLookup getCurrentMetadataLookup() {
            // Throws on every call and never returns a lookup.
            throw new IllegalStateException(message);
        }
    }

}
