package com.zalvevio.api.free.datatypes;

import java.util.List;

/**
 * Interface for objects that contain other clc objects and that can themselves be contained in a container object.
 */
public interface ClcObjectContainer extends ClcObjectComponent {

    /**
     * Returns the list of sub-objects for the container.
     */
    List<ClcObject> getContainedObjects();

    /**
     * Returns the contained object with the given Id.
     */
    ClcObject getContainedObjectById(String id);

    /**
     * Sets the container object of this object.
     */
    void setContainerObject(ClcObject container);

    /**
     * Reestablishes a (not necessarily new) container object. By default this simply sets the container object.
     */
    default void reestablishContainerObject(ClcObject container) {
        // The default treats re-attaching the same as first attaching. Implementations that must
        // tell them apart override this.
        setContainerObject(container);
    }

    /**
     * Returns the container it is connected to.
     */
    ClcObject getContainerObject();

}
