/*
 * Gathers the start-of-session failures of several reference locations into one exception, pairing
 * each location with the exception it raised. Instances are built only through create, which
 * chooses the message and the cause from the number of collected failures, and the whole
 * collection stays available to callers.
 */
package com.zalvevio.api.genomics.referencedata;

import java.util.Collection;

import com.zalvevio.referencedata.ReferenceLocation;

public class StartOfSessionByLocationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Collection<ExceptionForLocation> locationAndExceptions;

    private StartOfSessionByLocationException(final Collection<ExceptionForLocation> locationAndExceptions, final String message, final Throwable cause) {
        super(message, cause);
        // The collection is stored as given, not copied, so later changes to the caller's
        // collection show through.
        this.locationAndExceptions = locationAndExceptions;
    }

    private StartOfSessionByLocationException(final Collection<ExceptionForLocation> locationAndExceptions, final String message) {
        super(message);
        this.locationAndExceptions = locationAndExceptions;
    }

    public Collection<ExceptionForLocation> getLocationAndExceptions() {
        return locationAndExceptions;
    }

    public static StartOfSessionByLocationException create(final Collection<ExceptionForLocation> locationAndExceptions) {
        if (locationAndExceptions.isEmpty()) {
            // An empty collection is rejected with IllegalArgumentException.
            throw new IllegalArgumentException("There should be at least one exception");
        } else if (locationAndExceptions.size() == 1) {
            // With a single failure, its exception becomes the cause; for example, a failure at
            // location L gives the message "Error initializing for 'L'".
            final ExceptionForLocation singleton = locationAndExceptions.iterator().next();
            final ReferenceLocation rl = singleton.getReferenceLocation();
            final Exception cause = singleton.getException();
            return new StartOfSessionByLocationException(
                locationAndExceptions,
                "Error initializing for '" + rl + "'",
                cause
            );
        } else {
            // With several failures no cause is set, and the message lists every location; for
            // example, L1 and L2 give "Error initializing for: L1; L2;".
            final StringBuilder sb = new StringBuilder();
            sb.append("Error initializing for:");
            for (final ExceptionForLocation each : locationAndExceptions) {
                sb.append(" ").append(each.getReferenceLocation()).append(";");
            }
            return new StartOfSessionByLocationException(locationAndExceptions, sb.toString());
        }
    }

    /**
     * Pairs one reference location with the exception raised for it.
     */
    public static class ExceptionForLocation {
        private final ReferenceLocation referenceLocation;
        private final Exception exception;

        public ExceptionForLocation(final ReferenceLocation referenceLocation, final Exception exception) {
            this.referenceLocation = referenceLocation;
            this.exception = exception;
        }

        public ReferenceLocation getReferenceLocation() {
            return referenceLocation;
        }

        public Exception getException() {
            return exception;
        }
    }

}
