package com.zalvevio.api.free.datatypes.framework.listener;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * An abstract basis for an object event.  This is useful in order to limit
 * the types and number of arguments in the constructor in the subclasses.
 */
public abstract class AbstractObjectEvent implements ObjectEvent {

    /**
     * Set once by the constructor and never changed here. It is not checked for null.
     */
    private ClcObject object;

    /**
     * Construct an object event from an object.
     *
     * @param object the object
     */
    public AbstractObjectEvent(ClcObject object) {
	this.object = object;
    }

    /**
     * Returns the responsible object.
     *
     * @return the object
     */
    @Override
    public ClcObject getObject() {
	return object;
    }

}
