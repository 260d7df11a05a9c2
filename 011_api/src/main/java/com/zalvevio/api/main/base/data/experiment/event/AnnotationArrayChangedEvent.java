/*
 * Event for a change to one AnnotationArray. Its join accepts only another event of this exact
 * class whose source is the very same array instance, compared by reference.
 */
package com.zalvevio.api.main.base.data.experiment.event;

import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;

public final class AnnotationArrayChangedEvent extends AbstractObjectEvent {

    public AnnotationArrayChangedEvent(AnnotationArray annotationArray) {
        super(annotationArray);
    }

    @Override
    public boolean join(ObjectEvent otherEvent) {
        return otherEvent instanceof AnnotationArrayChangedEvent && getObject() == otherEvent.getObject();
    }
}
