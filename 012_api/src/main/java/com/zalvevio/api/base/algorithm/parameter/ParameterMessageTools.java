/*
 * Builds the message telling callers which source class to use to obtain instances of another
 * class, from both simple names.
 */
package com.zalvevio.api.base.algorithm.parameter;

public final class ParameterMessageTools {

    private ParameterMessageTools() {
    }

    public static String getNotAuthenticString(Class<?> clazz, Class<?> source) {
        String notAuthenticString = "Please use " + source.getSimpleName() + " to obtain instances of "
                + clazz.getSimpleName();
        return notAuthenticString;
    }
}
