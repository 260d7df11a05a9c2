/*
 * Notifies listeners that a metadata table object changed and carries that object as the event
 * source. join reports true only for another event of exactly the same class whose object is the
 * identical instance, compared by reference rather than with equals.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge;

import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

@SuppressWarnings("WeakerAccess")
public final class MetadataChangedEvent extends AbstractObjectEvent {

    public MetadataChangedEvent(MetadataTableObject mto) {
        super(mto);
    }

    public MetadataTableObject getMetadataTableObject() {
        return (MetadataTableObject) getObject();
    }

    public boolean join(ObjectEvent event) {
        return getClass() == event.getClass() && getObject() == event.getObject();
    }
}
