/*
 * A user argument that holds a binary payload as ThinBinaryData. The constructor tags it
 * TYPE_BINARY_OBJECT so that code switching on the argument type can recognize it. The payload is
 * null until set.
 */
package com.zalvevio.client.thin.model.command.clexe.types;

import com.zalvevio.client.thin.model.ThinBinaryData;

import java.io.Serializable;

public class TypeBinaryObject extends UserClArg implements Serializable {

    private static final long serialVersionUID = 1L;

    private ThinBinaryData value;

    public TypeBinaryObject() {
        setArgumentType(UserArgumentType.TYPE_BINARY_OBJECT);
    }

    public ThinBinaryData getValue() {
        return value;
    }

    public void setValue(ThinBinaryData value) {
        this.value = value;
    }
}
