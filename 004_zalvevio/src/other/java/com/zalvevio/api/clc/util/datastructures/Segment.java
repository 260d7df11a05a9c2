package com.zalvevio.api.clc.util.datastructures;

/**
 * Class modeling a range (or segment) from <code>start</code> to <code>end</code>
 * with an optional <code>value</code> as payload.
 *
 * Supported operations include 'contains' (point and segment) and overlap (segment).
 *
 * Objects are immutable.
 */
public final class Segment
{
    /**
     * Both ends are inclusive; start == end gives a length-zero segment that is treated as a
     * point.
     */
    private final int start;
    private final int end;
    private Object value;

    public Segment(int start, int end)
    {
        this(start, end, null);
    }

    public Segment(int start, int end, Object value)
    {
        // Reversed bounds are rejected, so start <= end holds for every Segment.
        if (start > end) throw new IllegalArgumentException("start larger than end (" + start + ">" + end + ")");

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

    public boolean contains(int point)
    {
        try
        {
            // Inclusive at both ends, e.g. [2, 5] contains 2 and 5.
            if (start > point) return false;
            if (point > end) return false;

            return true;
        }
        catch (IllegalArgumentException e)
        {
            throw passException(e);
        }
    }

    public boolean contains(Segment segment)
    {
        try
        {
            if (start > segment.start) return false;
            if (segment.end > end) return false;

            return true;
        }
        catch (IllegalArgumentException e)
        {
            throw passException(e);
        }
    }

    /**
     * Returns true if segments <code>this</code> and <code>segment</code> overlap.
     *
     * A length zero segment is treated as a point, which overlaps the other
     * segment if that segment contains it. Two segments of length > 0 overlap
     * only if they share more than an end point.
     */
    public boolean overlaps(Segment segment)
    {
        try
        {
            // Example: [5, 5] overlaps [0, 5], while [0, 5] and [5, 9] do not.
            if (length() == 0) return segment.contains(start);
            if (segment.length() == 0) return contains(segment.start);

            if (start >= segment.end) return false;
            if (segment.start >= end) return false;

            return true;
        }
        catch (IllegalArgumentException e)
        {
            throw passException(e);
        }
    }

    public int length()
    {
        // Measures end minus start, not the number of points: [3, 3] has length 0 and [3, 5] has
        // length 2.
        return end - start;
    }

    public String toString()
    {
        return "Segment[" + start + " - " + end + ", " + value + "]";
    }

    private static IllegalArgumentException passException(IllegalArgumentException e)
    {
        return e;
    }
}
