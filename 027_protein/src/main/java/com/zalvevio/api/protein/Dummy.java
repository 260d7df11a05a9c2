/*
 * Holds one public static boolean, enabled, which stays false until some caller sets it.
 */
package com.zalvevio.api.protein;

public class Dummy
{
    public static boolean enabled;
}
