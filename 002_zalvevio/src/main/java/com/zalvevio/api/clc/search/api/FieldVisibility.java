package com.zalvevio.api.clc.search.api;

/**
 * For specifying field visibility
 */
public enum FieldVisibility {
    /** Shown can be hidden by the user */
    VISIBLE_BY_DEFAULT, 
    /** Can be shown by the user */
    NOT_VISIBLE_BY_DEFAULT, 
    /** Information is used internally */
    NEVER_VISIBLE
}
