/*
 * The base of the user command-line arguments. It holds an id, a display name, a description and
 * an argument type tag, which most subtypes set in their constructors. It can travel through both
 * Java serialization and GWT RPC, and its subtypes inherit that. Every field is null until set.
 */
package com.zalvevio.client.thin.model.command.clexe.types;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class UserClArg implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private UserArgumentType argumentType;
    private String description;
    private String displayName;
    private String id;

    public UserClArg() {
    }

    public UserArgumentType getArgumentType() {
        return argumentType;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getId() {
        return id;
    }

    public void setArgumentType(UserArgumentType argumentType) {
        this.argumentType = argumentType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setId(String id) {
        this.id = id;
    }
}
