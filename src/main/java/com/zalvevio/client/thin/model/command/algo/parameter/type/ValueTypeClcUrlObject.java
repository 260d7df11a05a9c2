/*
 * Adds to ValueTypeClcUrl one ClcObjectTypeConstraints value, null until set; the object is stored
 * and returned by reference, and this class does not act on it.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.type;

import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;

import java.io.Serializable;

public class ValueTypeClcUrlObject extends ValueTypeClcUrl implements Serializable {

    private static final long serialVersionUID = 1L;

    private ClcObjectTypeConstraints clcObjectTypeConstraints;

    public ValueTypeClcUrlObject() {
    }

    public ClcObjectTypeConstraints getClcObjectTypeConstraints() {
        return clcObjectTypeConstraints;
    }

    public void setClcObjectTypeConstraints(ClcObjectTypeConstraints clcObjectTypeConstraints) {
        this.clcObjectTypeConstraints = clcObjectTypeConstraints;
    }
}
