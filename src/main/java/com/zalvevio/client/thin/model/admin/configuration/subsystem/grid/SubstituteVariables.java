/*
 * Holds the opening and closing tag strings for parameters in an enum with no constants, so it
 * cannot be instantiated.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.grid;

public enum SubstituteVariables {
    ;
    public static final String PARAMETER_BEGIN_TAG = "{";
    public static final String PARAMETER_END_TAG = "}";
}
