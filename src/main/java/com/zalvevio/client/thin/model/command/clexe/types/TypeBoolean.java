/*
 * A user argument holding one on/off flag, tagged TYPE_BOOLEAN at construction.
 */
package com.zalvevio.client.thin.model.command.clexe.types;

import java.io.Serializable;

public class TypeBoolean extends UserClArg implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean enabled;

    public TypeBoolean() {
        setArgumentType(UserArgumentType.TYPE_BOOLEAN);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Takes a boxed Boolean but stores a primitive, so passing null throws a NullPointerException
     * when it is unboxed.
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
