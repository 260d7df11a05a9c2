package com.zalvevio.api.free.datatypes.bioinformatics.sequence.event;

import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * Marker interface for identifying events that are part of the Sequence feature API.
 */
public interface SequenceFeatureEvent extends ObjectEvent {
}
