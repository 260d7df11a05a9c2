package com.zalvevio.api.base.math.misc;

/**
 * An immutable object
 * representing
 * the offset and extent of a region
 * on a circular molecule
 * of some modulus n.
 */
public final class CircularRange implements Comparable<CircularRange> {
	
	
	public static CircularRange fromOffsetAndSize(int offset, int size, int n) {
		return new CircularRange(offset, size, n);
	}
	
	/**
	 * min and max are relative to offset: offset 5, min -2, max 3 gives offset 3, size 5.
	 */
	public static CircularRange fromOffsetAndExtensions(int offset, int min, int max, int n) {
		return new CircularRange(offset+min, max-min, n);
	}
	
	/**
	 * An end before start wraps past n: start 8, end 2, n 10 gives offset 8, size 4. Equal start
	 * and end give an empty range, never the full circle.
	 */
	public static CircularRange fromInterval(int start, int end, int n) {
		if (end < start) {
			return new CircularRange(start, n+end-start, n);
		} else {
			return new CircularRange(start, end - start, n);
		}
	}
	
	
	private final int offset;
	private final int size;
	private final int n;
	
	/**
	 * offset may be any int, including a negative one, and is reduced into [0..n-1], so offset -3
	 * with n 10 becomes 7. size is not reduced and must lie in [0..n].
	 */
	private CircularRange(int offset, int size, int n) {
		if (n < 1) throw new IllegalArgumentException("n="+n+" must be positive");
		if (size < 0 || n < size) throw new IllegalArgumentException("size="+size+" is out of bounds [0.."+n+"]");
		this.offset = ModulusTools.nonNegativeMod(offset, n); 
		// stored in the canonical form where 0<=offset<n and size<=n
		this.size = size;
		this.n = n;
	}
	
	public int n() { return n; }
	
	public int offset() { return offset; }
	
	public int size() { return size; }
	
	public boolean isEmpty() { return size == 0; }
	
	/**
	 * True when the range runs past n back to 0: offset 8, size 4, n 10 is wrapped, while offset
	 * 8, size 2 ends exactly at n and is not.
	 */
	public boolean isWrapped() {
		return n < offset + size;
	}
	
	/** @return position where the range starts, in [0..n-1] */
	public int start() { return offset; }
	
	/**
	 * @return Normalized position of the end of the range, always lower or equal to n since that is also the upper bound of the modulus
	 */
	public int end() {
		// For offset 8, size 4, n 10 this gives 2.
		return isWrapped() ? offset + size - n : offset + size;
	}
	
	/** @return Always lower or equal to upper bound */
	public int lowerBound() {
		// A wrapped range reports bounds spanning the whole circle [0..n], not its two pieces.
		return isWrapped() ? 0 : offset;
	}
	
	/** @return Always lower or equal to n */
	public int upperBound() {
		return isWrapped() ? n : offset + size;
	}
	
	/** @return All elements [0..n-1] that are not in this range */
	public CircularRange complement() {
		// Starts where this range ends: offset 2, size 3, n 10 gives offset 5, size 7. A full
		// range gives an empty one, and an empty one gives a full one.
		return new CircularRange(offset+size, n-size, n);
	}
	
	public CircularRange moved(int distance) {
		// distance may be negative or larger than n; the constructor wraps the new offset.
		return new CircularRange(offset+distance, size, n);
	}

	

	/**
	 * Convenience function that
	 * tests if this object, as a set of points,
	 * contains the circular range from start to end
	 * 
	 * @param start  Start position of circular range to compare with
	 * @param end    End position of circular range to compare with
	 * @return  Whether this range holds all points of the other range
	 */
	public boolean containsAsSet(int start, int end) {
		return this.containsAsSet(fromInterval(start, end, n));
	}
	
	public boolean containsAsSet(CircularRange other) {
		checkModulus(other);
		if (size == n || other.size == 0) return true;
		if (size < other.size) return false;
		if (offset <= other.offset) return other.offset + other.size <= offset + size;
		else return other.offset + other.size <= offset + size - n;
		
	}
	
	/**
	 * Convenience function that
	 * tests if the circular range from start to end
	 * intersects this object
	 * <p>
	 * Equivalent to
	 * {@code
	 * return intersects(fromInterval(start, end, n()));
	 * }
	 * </p>
	 *  
	 * @param start  Start position of circular range to compare with
	 * @param end    End position of circular range to compare with
	 * @return  Whether the ranges intersect
	 */
	public boolean intersectsAsSet(int start, int end) {
		return this.intersects(fromInterval(start, end, n));
	}
	
	
	public boolean intersectsAsSet(CircularRange other) {
		checkModulus(other);

        // zero sized ranges 
        // can not intersect
        if (size == 0 || other.size == 0)
        	return false;
        
        // ranges fully covering
        // the circle always intersects
        if (size == n || other.size == n)
        	return true;

        // two ranges intersect if
        //  one ranges starts inside the other range
        if (offset <= other.offset)
        	return other.offset < offset+size || offset+n < other.offset+other.size;
        else
        	return offset < other.offset+other.size || other.offset+n < offset+size;
	}

	

	/**
	 * Takes care of the case where the range is zero-sized
	 * 
	 * @param position  position to look for on the circle
	 * @return  {@code true} iff position is semantically contained
	 */
	public boolean contains(int position) {
		return this.contains(fromInterval(position, position+1, n));
	}
	
	public boolean contains(int start, int end) {
		return this.contains(fromInterval(start, end, n));
	}
	
	public boolean contains(CircularRange other) {
		checkModulus(other);
		if (size < other.size) return false;
		if (size == 0) return offset == other.offset;
		// Shifts the other offset up by n when it lies before this one, so both ranges can be
		// compared on one unrolled line.
		int norm = other.offset < offset ? other.offset + n : other.offset;
		if (other.size == 0) {
			return offset < norm && norm < offset + size;
		} else {
			return offset <= norm && norm + other.size <= offset + size; 
		}
	}
	
	
	/** Sets treated correctly */
	public boolean intersects(int start, int end) {
		return this.intersects(fromInterval(start, end, n));
	}
	
	/** Zero-sized ranges are treated correctly */
	public boolean intersects(CircularRange other) {
		checkModulus(other);

		// zero sized ranges intersect as points 
		if (size == 0) return other.contains(offset, offset);
		if (other.size == 0) return this.contains(other.offset, other.offset);
		
        // two ranges overlap if
        //  one ranges starts inside the other range
        if (offset <= other.offset) return other.offset < offset+size || offset+n < other.offset+other.size;
        else return offset < other.offset+other.size || other.offset+n < offset+size;
	}
	
	/**
	 * Compares by lower bound; intersecting ranges compare as equal,
	 * and for equal lower bounds an empty range comes first.
	 */
	@Override
	public int compareTo(CircularRange other) {
		checkModulus(other);
		// Intersecting ranges compare as 0, so this order is not consistent with equals; a sorted
		// set keeps only one of several overlapping ranges.
		if (this.intersects(other)) return 0; // intersecting ranges are considered equal
		int low = this.lowerBound();
		int oLow = other.lowerBound();
		if (low < oLow) return -1;
		if (oLow < low) return 1;
		if (this.size == 0) return -1; // lowerBound already compared
		else return 1;
	}
	
	
	private void checkModulus(CircularRange other) {
		if (other.n != this.n) throw new IllegalArgumentException("Wrong modulus: " + other.n + ", expected " + n);
	}
	

	
	@Override public String toString() { return "CircularRange[" + offset + ", " + size + ", " + n + "]"; }
	
	/**
	 * Uses the reduced offset, so ranges built from offsets that differ by n hash and compare
	 * alike.
	 */
	@Override public int hashCode() {
		int result = 19;
		result = 31 * result + offset;
		result = 31 * result + size;
		result = 31 * result + n;
		return result;
	}
	
	
	@Override public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (!(obj instanceof CircularRange)) { return false; }
		CircularRange other = (CircularRange) obj;
		return    this.offset == other.offset
				&&this.size == other.size
				&& this.n == other.n;
	}
	
	
}
