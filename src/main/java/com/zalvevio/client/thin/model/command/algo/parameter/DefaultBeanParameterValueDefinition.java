/*
 * Holds one string, the definition, in a bean that both Java serialization and GWT RPC can carry;
 * the field starts null and changes only through setDefinition.
 */
package com.zalvevio.client.thin.model.command.algo.parameter;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class DefaultBeanParameterValueDefinition implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String definition;

    public DefaultBeanParameterValueDefinition() {
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }
}
