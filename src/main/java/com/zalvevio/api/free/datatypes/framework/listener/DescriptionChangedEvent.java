package com.zalvevio.api.free.datatypes.framework.listener;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * The description of the object has changed.
 */
public class DescriptionChangedEvent extends AbstractFieldChangedEvent {

    public DescriptionChangedEvent(ClcObject object) {
	super(object);
    }
}
