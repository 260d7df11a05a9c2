package com.zalvevio.api.free.datatypes.framework.listener;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * The keywords of the object has changed.
 */
public class KeywordsChangedEvent extends AbstractFieldChangedEvent {

    public KeywordsChangedEvent(ClcObject object) {
	super(object);
    }
}
