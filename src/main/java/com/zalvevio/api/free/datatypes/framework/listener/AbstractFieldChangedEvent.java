package com.zalvevio.api.free.datatypes.framework.listener;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * A basis for the events telling that a field of an object has changed. Two events join when they
 * are of the same class and come from the same object.
 */
public abstract class AbstractFieldChangedEvent extends AbstractObjectEvent implements FieldChangedEvent {

    public AbstractFieldChangedEvent(ClcObject object) {
	super(object);
    }

    @Override
    public boolean join(ObjectEvent event) {
	return getClass() == event.getClass() && getObject() == event.getObject();
    }
}
