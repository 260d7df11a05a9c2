// Stand-in for the install4j installer runtime API (the host program, not rebuilt),
// written from its callers in 001_part (I4jScript_Internal_4, I4jScript_Internal_6),
// not recalled from the maker's code.
// Wraps a script's primitive result as an object.
package com.install4j.runtime.util;

public class PrimitiveWrapper {

    public static Object wrap(boolean value) {
        return Boolean.valueOf(value);
    }
}
