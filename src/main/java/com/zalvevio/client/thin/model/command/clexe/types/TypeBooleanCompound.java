/*
 * A user argument that pairs an enable flag with another, nested user argument, tagged
 * TYPE_BOOLEAN_COMPOUND at construction.
 */
package com.zalvevio.client.thin.model.command.clexe.types;

import java.io.Serializable;

public class TypeBooleanCompound extends UserClArg implements Serializable {

    private static final long serialVersionUID = 1L;

    private UserClArg compoundUserArg;
    /**
     * Boxed, so it stays null until set, which is a separate state from false.
     */
    private Boolean enabled;

    public TypeBooleanCompound() {
        setArgumentType(UserArgumentType.TYPE_BOOLEAN_COMPOUND);
    }

    public UserClArg getCompoundUserArg() {
        return compoundUserArg;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setCompoundUserArg(UserClArg compoundUserArg) {
        this.compoundUserArg = compoundUserArg;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
