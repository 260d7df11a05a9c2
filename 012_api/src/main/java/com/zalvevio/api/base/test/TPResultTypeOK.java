/*
 * Marks a passed test result, with an empty message and the fixed type description "OK".
 */
package com.zalvevio.api.base.test;

/**
 * Represents a test which passed.
 */
public class TPResultTypeOK implements TPResultType {

    @Override
    public String getMessage() {
        // Empty rather than null.
        return "";
    }

    public static TPResultTypeOK instance() {
        return new TPResultTypeOK();
    }

    @Override
    public String getTypeDesc() {
        return "OK";
    }
}
