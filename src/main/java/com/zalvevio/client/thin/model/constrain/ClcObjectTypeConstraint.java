/*
 * States one allowed object class name along with a set of allowed subtype names. The set starts
 * empty. Because it is a HashSet, a name added twice is kept only once.
 */
package com.zalvevio.client.thin.model.constrain;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ClcObjectTypeConstraint implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String allowedObjectClassName;
    private Set<String> allowedSubtypeNames = new HashSet<>();

    public ClcObjectTypeConstraint() {
    }

    public String getAllowedObjectClassName() {
        return allowedObjectClassName;
    }

    public Set<String> getAllowedSubtypeNames() {
        return allowedSubtypeNames;
    }

    public void setAllowedObjectClassName(String allowedObjectClassName) {
        this.allowedObjectClassName = allowedObjectClassName;
    }

    public void setAllowedSubtypeNames(Set<String> allowedSubtypeNames) {
        this.allowedSubtypeNames = allowedSubtypeNames;
    }
}
