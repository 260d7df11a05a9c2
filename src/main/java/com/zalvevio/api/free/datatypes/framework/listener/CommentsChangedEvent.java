package com.zalvevio.api.free.datatypes.framework.listener;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * The comments of the object has changed.
 */
public class CommentsChangedEvent extends AbstractFieldChangedEvent {

    public CommentsChangedEvent(ClcObject object) {
	super(object);
    }
}
