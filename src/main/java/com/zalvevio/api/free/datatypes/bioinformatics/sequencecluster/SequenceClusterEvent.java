package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * An event fired by a sequence cluster.
 */
public interface SequenceClusterEvent extends ObjectEvent {
}
