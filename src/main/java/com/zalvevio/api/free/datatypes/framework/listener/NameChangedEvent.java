package com.zalvevio.api.free.datatypes.framework.listener;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * The name of the object has changed.
 */
public class NameChangedEvent extends AbstractFieldChangedEvent {

    public NameChangedEvent(ClcObject object) {
	super(object);
    }
}
