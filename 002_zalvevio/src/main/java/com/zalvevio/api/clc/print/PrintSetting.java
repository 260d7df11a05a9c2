/*
 * Defines two print scopes, each holding a fixed label that toString returns in place of the
 * constant name.
 */
package com.zalvevio.api.clc.print;

/**
 * This class represents the print setting
 */
public enum PrintSetting
{
    VIEW("visible area"), CANVAS("whole view");

    private final String printSetting;

    PrintSetting(String s)
    {
        printSetting = s;
    }

    public String toString()
    {
        return printSetting;
    }
}
