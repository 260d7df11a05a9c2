package com.zalvevio.client.thin.model.command.algo.parameter;

public class DefaultBeanParameterValueDefinition implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String definition;

    public DefaultBeanParameterValueDefinition() {
    }

    public String getDefinition() {
        return definition;
    }
}
