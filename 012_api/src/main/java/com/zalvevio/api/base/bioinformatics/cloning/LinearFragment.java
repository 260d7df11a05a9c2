package com.zalvevio.api.base.bioinformatics.cloning;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of a linearized fragment in between two adjacent cut sites,
 * or in between the first cut site and the start of the sequence or
 * in between the last cut site and the end of the sequence.
 * <p>
 * If an "in between" fragment goes around the origin of circularity,
 * then there will be two LinearFragment instances for the fragment,
 * one before the origin and one after.
 */
public final class LinearFragment {
	
	/**
	 * The input must already be sorted by CircularFragment.compareTo; equal neighbours are
	 * accepted. Empty input gives an empty list. A wrapped first fragment puts its last part at
	 * the front and its first part at the very end. Any other wrapped fragment adds its first part
	 * and then its last part in place.
	 */
	public static List<LinearFragment> linearizeSorted(List<CircularFragment> circularFragments)
	{
		List<LinearFragment> linearFragments = new ArrayList<>();
		if(circularFragments.isEmpty()) {
			return linearFragments;
		}
		
		CircularFragment firstCircularFragment = circularFragments.get(0);
		CircularFragment prev = null;
		for(CircularFragment circularFragment : circularFragments) {
			if(circularFragment.isWrapped()) {
				// The first part of the first fragment is held back here and added after the loop.
				if(circularFragment != firstCircularFragment) {
					linearFragments.add(circularFragment.first());
				}
				linearFragments.add(circularFragment.last());
			}
			else {
				linearFragments.add(circularFragment.first());
			}
			// The order check runs after the parts are added. Only a strictly greater predecessor
			// throws, and the exception means no list is returned at all.
			if(prev != null) {
				int comp = prev.compareTo(circularFragment);
				if(0 < comp) {
					throw new IllegalArgumentException("Circular fragments are not sorted: " + circularFragments);
				}
			}
			prev = circularFragment;
		}
		if(firstCircularFragment.isWrapped()) {
			// The first part of a wrapped first fragment is appended at the end.
			linearFragments.add(firstCircularFragment.first());
		}
		return linearFragments;
	}
	
	private final FragmentType type;
	private final int start;
	private final int end;
	private final CircularFragment circularFragment;
	
	/**
	 * circularFragment must not be null, because equals, hashCode and the wrapped-part queries all
	 * dereference it.
	 */
	LinearFragment(FragmentType type, int start, int end,
				   CircularFragment circularFragment)
	{
		this.type = type;
		this.start = start;
		this.end = end;
		this.circularFragment = circularFragment;
	}
	
	/**
	 * Determines whether the fragment is a normal fragment between two
	 * cut sites, or an overhang after a cut (or at the origin) .
	 * 
	 * @return one of the two fragment types
	 */
	public FragmentType getType() {
		return type;
	}
	
	/**
	 * The first index of this part of the linear fragment in the original
	 * circular sequence.
	 * 
	 * @return the start position of this part of the fragment
     */
	public int start() {
		return start;
	}
	
	/**
	 * The final index of this part of the linear fragment in the original
	 * circular sequence
	 * 
	 * @return the end position of this part of the fragment
     */
	public int end() {
		return end;
	}
	
	/**
	 * Returns true if {@link #start()} == {@link #end()}.
	 * 
	 * @return true if this part of the fragment is empty
     */
	public boolean isEmpty() {
		return start == end;
	}
	
	/**
	 * The size of the part of the fragment.
	 * 
	 * @return {@code end - start}
     */
	public int size() {
		// Example: start 3 and end 10 give a size of 7. An empty part gives 0.
		return end - start;
	}
	
	/**
	 * This fragment as an interval.
	 * 
	 * @return a new interval from the start to the end of this part of the fragment
     */
	public Interval asInterval() {
		return Interval.createSimple(start, end);
	}
	
	/**
	 * This fragment as a region.
	 * 
	 * Different fragment parts, such as different parts around the origin,
	 * will result in different regions.
	 * 
	 * @return a new region for this part of the fragment
     */
	public Region asRegion() {
		return new Region(asInterval());
	}
	
	/**
	 * Determines whether this part is part of a wrapped circular fragment;
	 * hence, if there needs to be a join between this part of the fragment
	 * and the other part of the circular fragment.
	 * 
	 * @return true if there is a join between this part and the other part of a wrapped circular fragment
     */
	public boolean isPartOfWrappedCircularFragment() {
		return circularFragment.isWrapped();
	}
	
	/**
	 * Returns true if this part of the fragment is first in a wrapped circular fragment.
	 * <p>
	 * The test is done using <tt>==</tt>.
	 * 
	 * @return true if this part of the fragment is the first part of a wrapped circular fragment
     */
	public boolean isFirstOfWrappedCircularFragment() {
		// Identity is used, so a part that is only equal to first() and not the same instance does
		// not count.
		return circularFragment.isWrapped() && this == circularFragment.first();
	}
	
	/**
	 * Returns true if this part of the fragment is last in a wrapped circular fragment.
	 * <p>
	 * The test is done using <tt>==</tt>.
	 * 
	 * @return true if this part of the fragment is the last part of a wrapped circular fragment
     */
	public boolean isLastOfWrappedCircularFragment() {
		return circularFragment.isWrapped() && this == circularFragment.last();
	}
	
	/**
	 * The full circular fragment this part is from.
	 * 
	 * @return a reference to a circular fragment
     */
	public CircularFragment circularFragment() {
		return circularFragment;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		if(!(obj instanceof LinearFragment)) {
			return false;
		}
		LinearFragment other = (LinearFragment)obj;
		// The owning circular fragment is part of equality, so parts with the same type and bounds
		// from different circular fragments are not equal.
		return this.type == other.type
			&& this.start == other.start
			&& this.end == other.end
			&& this.circularFragment.equals(other.circularFragment);
	}
	
	@Override
	public int hashCode() {
		int result = 19;
		result = 31*result + type.hashCode();
		result = 31*result + start;
		result = 31*result + end;
		result = 31*result + circularFragment.hashCode();
		return result;
	}
	
	@Override
	public String toString() {
		return "LinearFragment[" + type + ", " + start + ".." + end + ", " + circularFragment + "]";
	}
}
