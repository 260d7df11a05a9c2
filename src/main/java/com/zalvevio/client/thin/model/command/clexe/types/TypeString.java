/*
 * A user argument holding one free-text value, tagged TYPE_STRING at construction; the value is
 * null until set.
 */
package com.zalvevio.client.thin.model.command.clexe.types;

import java.io.Serializable;

public class TypeString extends UserClArg implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    public TypeString() {
        setArgumentType(UserArgumentType.TYPE_STRING);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
