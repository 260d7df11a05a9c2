/*
 * Wraps a HashSet of single type constraints. The constraint class shown does not override equals
 * or hashCode, so the set tells entries apart by identity. Two constraints with equal contents are
 * therefore both kept.
 */
package com.zalvevio.client.thin.model.constrain;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ClcObjectTypeConstraints implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Set<ClcObjectTypeConstraint> objectTypeConstraints = new HashSet<>();

    public ClcObjectTypeConstraints() {
    }

    public Set<ClcObjectTypeConstraint> getObjectTypeConstraints() {
        return objectTypeConstraints;
    }

    public void setObjectTypeConstraints(Set<ClcObjectTypeConstraint> objectTypeConstraints) {
        this.objectTypeConstraints = objectTypeConstraints;
    }
}
