package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.permutation.Permutation;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public interface ProbeIdSet extends Iterable<String> {
	
	/**
	 * Comparator for probe ids: case-insensitive, with ties broken
	 * by case-sensitive comparison.
	 */
	public final static Comparator<String> PROBE_ID_COMPARATOR = new Comparator<String>() {
		// Returns 0 only for equal strings, so a sorted set keeps ids that differ only in case.
		// Example order: "ABC", "abc", "abd".
		public int compare(String s1, String s2) {
			// A null id throws NullPointerException.
			int c = String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
			if (c == 0) {
				return s1.compareTo(s2);
			}
			return c;
		}
	};
		
	/**
	 * Iterator for the keys of the set.
	 */
	public Iterator<String> iterator();
	
	public boolean isEmpty();
	
	public int size();
	
	public boolean contains(String key);
	
	public List<String> asList();
	
	public Set<String> keySet();
	
	/**
	 * Creates a Permutation object for the given keys.
	 * @param keys Column of keys to make into a Permutation.
	 * @return Permutation of the supplied keys.
	 */
	public Permutation createPermutationFor(Column<String> keys);
	
	public ProbeIdSet intersect(ProbeIdSet other, Target<String> proxy);
	
	/**
	 * Returns the union of this set and the other set.
	 */
	public ProbeIdSet union(ProbeIdSet other);
	
	public String getSingleton(String probeId);
	
	public Set<String> getCaseGroup(final String key);
}
