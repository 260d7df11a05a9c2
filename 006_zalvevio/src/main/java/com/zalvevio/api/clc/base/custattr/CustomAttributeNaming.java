package com.zalvevio.api.clc.base.custattr;

/**
 * Holds the display name for custom attributes and its lower-case form, computed once when the
 * class loads.
 */
public class CustomAttributeNaming {

    /**
     * name for a custom attribute
     */
    public static final String CUSTOM_ATTRIBUTE = "Location attribute";

    /**
     * name for a custom attribute lower case
     */
    public static final String CUSTOM_ATTRIBUTE_LC = CUSTOM_ATTRIBUTE.toLowerCase();
}
