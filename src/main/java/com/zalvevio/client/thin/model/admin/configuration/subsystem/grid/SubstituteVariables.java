package com.zalvevio.client.thin.model.admin.configuration.subsystem.grid;

public enum SubstituteVariables {
    ;
    public static final java.lang.String PARAMETER_BEGIN_TAG = "PARAMETER_BEGIN_TAG";
    public static final java.lang.String PARAMETER_END_TAG = "PARAMETER_END_TAG";
}
