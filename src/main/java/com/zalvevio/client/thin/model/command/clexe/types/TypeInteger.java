/*
 * A user argument holding a boxed Integer, tagged TYPE_INTEGER at construction. It is null until
 * set, so unboxing an unset value throws.
 */
package com.zalvevio.client.thin.model.command.clexe.types;

import java.io.Serializable;

public class TypeInteger extends UserClArg implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer integerValue;

    public TypeInteger() {
        setArgumentType(UserArgumentType.TYPE_INTEGER);
    }

    public Integer getIntegerValue() {
        return integerValue;
    }

    public void setIntegerValue(Integer integerValue) {
        this.integerValue = integerValue;
    }
}
