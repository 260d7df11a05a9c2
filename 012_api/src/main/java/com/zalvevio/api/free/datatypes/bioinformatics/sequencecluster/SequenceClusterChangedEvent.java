/*
 * An event signalling that a sequence cluster changed, which can be merged with later change
 * events for the same cluster.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

public class SequenceClusterChangedEvent extends AbstractObjectEvent implements SequenceClusterEvent {

    public SequenceClusterChangedEvent(final SequenceCluster object) {
        super(object);
    }

    /**
     * Merges only with another change event whose object is the identical cluster (reference
     * equality), so events for different clusters stay separate.
     */
    public boolean join(final ObjectEvent other) {
        return (other instanceof SequenceClusterChangedEvent && other.getObject() == getObject());
    }
}
