/*
 * Holds a closed integer range whose start may not exceed end, plus an optional value that comes
 * back through getValue and toString.
 */
package com.zalvevio.api.clc.util.datastructures;

public final class Segment
{
    private final int start, end;
    private Object value;

    public Segment(int start, int end)
    {
        this(start, end, null);
    }

    public Segment(int start, int end, Object value)
    {
        if (start > end)
            throw new IllegalArgumentException("start larger than end (" + start + ">" + end + ")");
        this.start = start;
        this.end = end;
        this.value = value;
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean contains(final int i)
    {
        if (start <= i  &&  i <= end)
            return true;
        else
            return false;
    }

    public boolean contains(final Segment s)
    {
        if (start <= s.start  &&  s.end <= end)
            return true;
        else
            return false;
    }

    /**
     * A zero-length segment counts as a point and overlaps anything that contains it. Otherwise
     * the ends are compared strictly, so [0,5] and [5,9] do not overlap, while [5,5] and [0,5] do.
     */
    public boolean overlaps(final Segment s)
    {
        if (length() == 0)
            return s.contains(this.start);
        if (s.length() == 0)
            return this.contains(s.start);
        if (start < s.end  &&  s.start < end)
            return true;
        else
            return false;
    }

    /**
     * A segment is a single point when its length is 0, for example [4,4].
     */
    public int length()
    {
        return end-start;
    }

    public String toString()
    {
        return "Segment[" + start + " - " + end + ", " + value + "]";
    }

}
