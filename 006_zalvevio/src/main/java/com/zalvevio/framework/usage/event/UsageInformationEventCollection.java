/*
 * Bundles a batch of usage events with an id and with snapshots of product, OS and memory
 * information, and writes the events under the JSON name event. The public constructor builds
 * fresh ProductInformation, OsInformation and MemoryInformation when it runs. Those details
 * therefore describe the environment at the time the batch is assembled, not when each event
 * happened. equals and hashCode cover all five fields.
 */
package com.zalvevio.framework.usage.event;

import com.zalvevio.api.base.util.Null;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

public final class UsageInformationEventCollection {
    public final String id;

    public final ProductInformation product;

    public final OsInformation os;

    public final MemoryInformation memory;

    @JsonProperty("event")
    public final Collection<UsageInformationEvent> events;

    /**
     * Keeps the caller's events collection reference itself, so later changes the caller makes to
     * that collection show up here.
     */
    public UsageInformationEventCollection(final String id, final Collection<UsageInformationEvent> events) {
        this(id, new ProductInformation(), new OsInformation(), new MemoryInformation(), events);
    }

    /**
     * The annotated parameters name the JSON property for each value, matching the field names and
     * the event annotation above.
     */
    private UsageInformationEventCollection(@JsonProperty("id") final String id,
                                            @JsonProperty("product") final ProductInformation product,
                                            @JsonProperty("os") final OsInformation os,
                                            @JsonProperty("memory") final MemoryInformation memory,
                                            @JsonProperty("event") final Collection<UsageInformationEvent> events) {
        this.id = id;
        this.product = product;
        this.os = os;
        this.memory = memory;
        this.events = events;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Null.hashCode(id);
        result = prime * result + Null.hashCode(product);
        result = prime * result + Null.hashCode(os);
        result = prime * result + Null.hashCode(memory);
        // Event comparison relies on the collection's own equals, so a list and a set holding the
        // same events do not compare equal.
        result = prime * result + Null.hashCode(events);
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
        final UsageInformationEventCollection other = (UsageInformationEventCollection)obj;
        if (! Null.equals(id, other.id))
            return false;
        if (! Null.equals(product, other.product))
            return false;
        if (! Null.equals(os, other.os))
            return false;
        if (! Null.equals(memory, other.memory))
            return false;
        if (! Null.equals(events, other.events))
            return false;
        return true;
    }
}
