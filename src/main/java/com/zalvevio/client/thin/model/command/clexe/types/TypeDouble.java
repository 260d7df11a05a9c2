/*
 * A user argument holding a boxed Double, tagged TYPE_DOUBLE at construction. The value stays null
 * until set, so readers must handle its absence.
 */
package com.zalvevio.client.thin.model.command.clexe.types;

import java.io.Serializable;

public class TypeDouble extends UserClArg implements Serializable {

    private static final long serialVersionUID = 1L;

    private Double doubleValue;

    public TypeDouble() {
        setArgumentType(UserArgumentType.TYPE_DOUBLE);
    }

    public Double getDoubleValue() {
        return doubleValue;
    }

    public void setDoubleValue(Double doubleValue) {
        this.doubleValue = doubleValue;
    }
}
