package com.zalvevio.api.clc.editors;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * Interface to implement for editors where the edited object has references
 * to other objects.
 */
public interface EditorReferencesClcObject {

    /**
     * Get a list of ClcObjects that defines the edited object.
     * @return A list of ClcObjects that defines the state of the edited object.
     */
    public List<ClcObject> getReferencedClcObjects();

}
