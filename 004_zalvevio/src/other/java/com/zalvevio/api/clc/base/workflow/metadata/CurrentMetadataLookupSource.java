package com.zalvevio.api.clc.base.workflow.metadata;

/**
 * A source for getting {@link CurrentMetadataLookup} objects.
 */
public interface CurrentMetadataLookupSource {
    /**
     * Get the current-metadata-lookup
     * @return The current-metadata-lookup
     * @throws IllegalStateException This method is called after finalization of sources
     */
    CurrentMetadataLookup getCurrentMetadataLookup()
    ;

    // static utility methods
    public static CurrentMetadataLookupSource of( CurrentMetadataLookup currentMetadataLookup ) {
        // The returned source always hands back this same lookup, even if it is null.
        return new GivenCurrentMetadataLookupSource( currentMetadataLookup );
    }

    /**
     * Get a {@link CurrentMetadataLookupSource} which only fails via exception
     * at the time it is being invoked
     * @param message A message for the exception
     * @return A failing {@link CurrentMetadataLookupSource}
     */
    public static CurrentMetadataLookupSource failing( final String message ) {
        // Creating the source never throws; the failure comes only when getCurrentMetadataLookup
        // is called.
        return new FailingCurrentMetadataLookupSource( message );
    }

    /** A source which fails in error, if accessed */
    final static CurrentMetadataLookupSource TOO_LATE =
          failing( "Cannot look up current metadata after calculate has finished" );

    // implementations

    /** A source which gives a {@link CurrentMetadataLookup} object as its result */
    static class GivenCurrentMetadataLookupSource implements CurrentMetadataLookupSource {
        private final CurrentMetadataLookup currentMetadataLookup;

        public GivenCurrentMetadataLookupSource( CurrentMetadataLookup currentMetadataLookup ) {
            this.currentMetadataLookup = currentMetadataLookup;
        }

        @Override
        public CurrentMetadataLookup getCurrentMetadataLookup() {
            // The same instance is returned on every call.
            return currentMetadataLookup;
        }
    }

    /** A source which only fails when invoked */
    static class FailingCurrentMetadataLookupSource implements CurrentMetadataLookupSource {
        private final String message;

        public FailingCurrentMetadataLookupSource( String message ) {
            this.message = message;
        }

        @Override public CurrentMetadataLookup getCurrentMetadataLookup() {
            // Every call throws IllegalStateException with the same message; TOO_LATE uses this to
            // reject lookups after calculate has finished.
            throw new IllegalStateException( message );
        }
    }
}
