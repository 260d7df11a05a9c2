/*
 * Records one usage event for an uncaught exception. The static factory converts the Throwable
 * with ExceptionInformation.create, so the event holds that report and not the Throwable itself.
 * The private constructor fixes the event type string for the base event, and equality and hash
 * both extend the base event's with the exception information.
 */
package com.zalvevio.framework.usage.event;

import com.zalvevio.api.base.util.Null;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An exception reached the top without being handled. Only the reduced report of
 * ExceptionInformation is kept.
 */
public final class UncaughtExceptionEvent extends UsageInformationEvent {
    public final ExceptionInformation exception;

    public static UncaughtExceptionEvent create(final Throwable exception) {
        return new UncaughtExceptionEvent(ExceptionInformation.create(exception));
    }

    private UncaughtExceptionEvent(@JsonProperty("exception") final ExceptionInformation exception) {
        super("UNCAUGHT_EXCEPTION");
        this.exception = exception;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Null.hashCode(exception);

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;

        // The class check above guarantees this cast succeeds.
        final UncaughtExceptionEvent other = (UncaughtExceptionEvent)obj;
        if (! Null.equals(exception, other.exception))
            return false;

        return true;
    }
}
