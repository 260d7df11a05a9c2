/*
 * Describes one choice of an enumerated parameter by a value, a display name and a description, in
 * a bean that GWT RPC and Java serialization can carry.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.type;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class EnumValue implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String description;
    private String name;
    private String value;

    public EnumValue() {
    }

    /**
     * Arguments come as value, name, description, which is not the order the fields are declared
     * in, so check the order when calling.
     */
    public EnumValue(String value, String name, String description) {
        this.value = value;
        this.name = name;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
