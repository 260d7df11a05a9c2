package com.zalvevio.api.free.datatypes.framework.listener;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * The custom attribute values of the object has changed.
 */
public class AttributeValueChangedEvent extends AbstractFieldChangedEvent {

    public AttributeValueChangedEvent(ClcObject object) {
	super(object);
    }
}
