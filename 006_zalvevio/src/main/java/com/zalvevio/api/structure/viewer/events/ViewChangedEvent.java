package com.zalvevio.api.structure.viewer.events;

import java.util.EventObject;

/** Event indicating change in the 3D view. */
public class ViewChangedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * A null object makes EventObject throw IllegalArgumentException.
     */
    public ViewChangedEvent(Object object) {
        super(object);
    }
}
