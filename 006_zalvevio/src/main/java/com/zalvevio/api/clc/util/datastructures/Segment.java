package com.zalvevio.api.clc.util.datastructures;

/**
 * An interval of integers.<br>
 * End point is included if length is zero.
 * 
 * Note: Segment is immutable
 * 
 */
public final class Segment
{
	private final int start;
	private final int end;
	private Object value;

	public Segment(int start, int end)
	{
		this(start, end, null);
	}
	
	public Segment(int start, int end, Object value)
	{
		if (start > end)
		{
			throw new IllegalArgumentException("start larger than end (" + start + ">" + end + ")");
		}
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

	/**
	 * returns true if position is in the segment
	 */
	public boolean contains(int position)
	{
		// Both ends count here, even for nonzero length: [3,5] contains 5.
		return start <= position && position <= end;
	}

	/**
	 * returns true if other is entirely in the segment
	 */
	public boolean contains(Segment other)
	{
		return start <= other.start && other.end <= end;
	}

	/**
	 * returns true if the intervals defined by this and other have any positions in common
	 */
	public boolean overlaps(Segment other)
	{
		// A zero-length segment acts as one point with its end included, so [5,5] overlaps [3,5].
		if (length() == 0)
		{
			return other.contains(start);
		} else if (other.length() == 0)
		{
			return contains(other.start);
		}
		// Otherwise the end is exclusive: [3,5] and [5,7] do not overlap.
		return start < other.end && other.start < end;
	}

	/** the number of positions in the segment */
	public int length()
	{
		return end - start;
	}

	public String toString()
	{
		return "Segment[" + this.start + " - " + this.end + ", " + this.value + "]";
	}
}
