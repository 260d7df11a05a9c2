/*
 * Base of every usage event: it stores a caller-chosen type string and the creation time. Its
 * annotations tell Jackson which concrete subclass goes with each listed name when events are
 * written or read polymorphically. Subclasses pass their type to this constructor and build on
 * this class's hashCode and equals.
 */
package com.zalvevio.framework.usage.event;

import com.zalvevio.api.base.util.Null;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Jackson adds a property holding the subclass name from the list below; a subclass missing from
 * this list cannot be read back by name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
                      @JsonSubTypes.Type(value = WorkbenchStartedEvent.class, name = "WorkbenchStartedEvent"),
                      @JsonSubTypes.Type(value = AlgoScheduledEvent.class, name = "AlgoScheduledEvent"),
                      @JsonSubTypes.Type(value = WorkflowScheduledEvent.class, name = "WorkflowScheduledEvent"),
                      @JsonSubTypes.Type(value = PluginEvent.class, name = "PluginEvent"),
                      @JsonSubTypes.Type(value = OpenCopyOfWorkflowEvent.class, name = "OpenCopyOfWorkflowEvent"),
                      @JsonSubTypes.Type(value = UncaughtExceptionEvent.class, name = "UncaughtExceptionEvent")
              })
public abstract class UsageInformationEvent {
    public final String type;

    public final String time;

    public UsageInformationEvent(final String type) {
        this.type = type;
        // Formatted as ISO-8601 with the zone offset, from the system clock at construction.
        this.time = ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Time is part of identity, so two events built at different instants are unequal even
        // when their types match.
        result = prime * result + Null.hashCode(time);
        result = prime * result + Null.hashCode(type);

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        final UsageInformationEvent other = (UsageInformationEvent)obj;
        if (! Null.equals(time, other.time))
            return false;
        if (! Null.equals(type, other.type))
            return false;

        return true;
    }
}
