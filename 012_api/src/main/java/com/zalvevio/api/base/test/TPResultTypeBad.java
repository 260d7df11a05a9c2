/*
 * Holds a failed test result whose message is the caller's text, stored unchanged and possibly
 * null, with a fixed type description.
 */
package com.zalvevio.api.base.test;

/**
 * Represents a failed test result, described by a message.
 */
public class TPResultTypeBad implements TPResultType {

    private String msg;

    public TPResultTypeBad(String msg) {
        this.msg = msg;
    }

    /**
     * Same as calling the constructor.
     */
    public static TPResultTypeBad instance(String msg) {
        return new TPResultTypeBad(msg);
    }

    @Override
    public String getMessage() {
        return msg;
    }

    @Override
    public String getTypeDesc() {
        return "Bad Result";
    }

}
