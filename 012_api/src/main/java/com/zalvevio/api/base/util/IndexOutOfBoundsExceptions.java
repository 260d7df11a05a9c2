/*
 * Index guards that throw IndexOutOfBoundsException built by the paired factory methods, which
 * callers can also use directly to create the exception. Half-open checks accept start <= index <
 * end, while inclusive checks also accept index == end. The long overloads mirror the int ones.
 */
package com.zalvevio.api.base.util;

public class IndexOutOfBoundsExceptions
{
    private IndexOutOfBoundsExceptions()
    {
        // Empty.
    }

    /**
     * Shorthand for a start of 0: with end 3, indices 0, 1 and 2 pass, while -1 and 3 throw.
     */
    public static void checkIndex(int index, int end)
    {
        if (index < 0 || end <= index)
        {
            throw indexOutOfBounds(index, 0, end);
        }
    }

    public static void checkIndex(int index, int start, int end)
    {
        if (index < start || end <= index)
        {
            throw indexOutOfBounds(index, start, end);
        }
    }

    /**
     * With start 0 and end 3, index 3 passes here but would throw in checkIndex.
     */
    public static void checkIndexInclusive(int index, int start, int end)
    {
        if (index < start || end < index)
        {
            throw indexOutOfInclusiveBounds(index, start, end);
        }
    }

    /**
     * The message writes the bounds in interval notation, where a closing '[' marks end as
     * excluded, e.g. "Index 3 is out of bounds [0..3[".
     */
    public static IndexOutOfBoundsException indexOutOfBounds(int index, int start, int end)
    {
        return new IndexOutOfBoundsException("Index " + index + " is out of bounds [" + start + ".." + end + "[");
    }

    public static IndexOutOfBoundsException indexOutOfInclusiveBounds(int index, int start, int end)
    {
        return new IndexOutOfBoundsException("Index " + index + " is out of bounds [" + start + ".." + end + "]");
    }

    /**
     * Because index is long, the long factory overload is chosen, so values beyond int range
     * appear unchanged in the message.
     */
    public static void checkIndex(long index, long end)
    {
        if (index < 0 || end <= index)
        {
            throw indexOutOfBounds(index, 0, end);
        }
    }

    public static void checkIndex(long index, long start, long end)
    {
        if (index < start || end <= index)
        {
            throw indexOutOfBounds(index, start, end);
        }
    }

    public static void checkIndexInclusive(long index, long start, long end)
    {
        if (index < start || end < index)
        {
            throw indexOutOfInclusiveBounds(index, start, end);
        }
    }

    public static IndexOutOfBoundsException indexOutOfBounds(long index, long start, long end)
    {
        return new IndexOutOfBoundsException("Index " + index + " is out of bounds [" + start + ".." + end + "[");
    }

    public static IndexOutOfBoundsException indexOutOfInclusiveBounds(long index, long start, long end)
    {
        return new IndexOutOfBoundsException("Index " + index + " is out of bounds [" + start + ".." + end + "]");
    }
}
