package com.zalvevio.client.thin.model.command.algo.parameter;

public class ParameterGroupBean implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private boolean id;
    private java.util.List<java.lang.String> titles;

    public ParameterGroupBean() {
    }

    public boolean getId() {
        return id;
    }

    public java.util.List<java.lang.String> getTitles() {
        return titles;
    }
}
