/*
 * Static argument guards that throw IllegalArgumentException with a message naming the bad value
 * or values, and otherwise return without effect.
 */
package com.zalvevio.api.base.util;

public class IllegalArgumentExceptions
{
    private IllegalArgumentExceptions()
    {
        // Empty.
    }

    /**
     * An empty range such as (5, 5) passes; only end below start, e.g. (5, 4), throws.
     */
    public static void checkIsRange(int start, int end)
    {
        if (end < start)
        {
            throw new IllegalArgumentException(String.format("range end (%d) cannot be less than range start (%d)", end, start));
        }
    }

    public static void checkNonNegative(int value)
    {
        if (value < 0)
        {
            throw new IllegalArgumentException(String.format("value (%d) cannot be negative", value));
        }
    }

    /**
     * Zero throws here but passes checkNonNegative, since the test is value < 1.
     */
    public static void checkPositive(int value)
    {
        if (value < 1)
        {
            throw new IllegalArgumentException(String.format("value (%d) must be positive", value));
        }
    }
}
