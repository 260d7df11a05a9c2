/*
 * Holds an immutable set of probe ids grouped by lower-cased key. A key with one spelling maps to
 * it in singletonCaseGroups, a key with several spellings keeps all of them in caseGroups, and no
 * key is in both. A singleton matches any case variant in contains, equals, intersect and union,
 * while groups compare exact spellings. Iteration, asList and toString share one sorted list built
 * on first use, and createPermutationFor maps a column's rows onto positions in that order.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.MapOfSets;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.ProbeIdSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances of this class are immutable.
 */
class ProbeIdSetImpl implements ProbeIdSet {

	/**
	 * For every lower-case key that has more than one case variant, the set of
	 * all its case variants is stored here.
	 */
	private final MapOfSets<String, String> caseGroups;

	/**
	 * All the keys that have no case-variant are stored in this map. If a key is added
	 * for which case-variants already exist, it is added to <code>caseGroups</code>
	 * instead.
	 */
	private final Map<String, String> singletonCaseGroups;

	/**
	 * Stores the number of probe IDs.
	 */
	private final int size;

	/**
	 * An ordered list of all values. Used in toString and iterator methods.
	 */
	private transient List<String> orderedList;

	private ProbeIdSetImpl(MapOfSets<String, String> caseGroups, Map<String, String> singletonCaseGroups, int size) {
		this.caseGroups = caseGroups;
		this.singletonCaseGroups = singletonCaseGroups;
		this.size = size;
	}

	/**
	 * Every id seen more than once is reported to skipped once and then dropped entirely: the
	 * input "A","b","A" reports "A" and yields a set holding only "b".
	 */
	static ProbeIdSet fromProbeIds(Iterator<String> probeIds, Target<String> skipped) {
		Set<String> seen = new LinkedHashSet<String>();
		Set<String> duplicates = new LinkedHashSet<String>();
		while (probeIds.hasNext()) {
			String probeId = probeIds.next();
			if (!seen.add(probeId)) {
				duplicates.add(probeId);
			}
		}
		for (String probeId : duplicates) {
			skipped.put(probeId);
		}
		seen.removeAll(duplicates);
		return fromProbeIds(seen);
	}

	/**
	 * Repeated arguments are merged silently by the HashSet, unlike in the iterator overload.
	 */
	static ProbeIdSet fromProbeIds(String... probeIds) {
		return fromProbeIds(new HashSet<String>(Arrays.asList(probeIds)));
	}

	/**
	 * Example: "Abc" first becomes a singleton under "abc", a later "ABC" moves both into
	 * caseGroups, and "x" stays a singleton. size counts every id, because each id lands in
	 * exactly one of the two structures.
	 */
	static ProbeIdSet fromProbeIds(Set<String> probeIds) {
		Map<String, String> singletonCaseGroups = new LinkedHashMap<String, String>();
		MapOfSets<String, String> caseGroups = MapOfSets.createEmpty();
		Set<String> caseGroupKeys = caseGroups.asMap().keySet();

		for (String probeId : probeIds) {
			String key = probeId.toLowerCase();
			if (caseGroupKeys.contains(key)) {
				caseGroups.add(key, probeId);
			} else if (singletonCaseGroups.containsKey(key)) {
				String prev = singletonCaseGroups.remove(key);
				caseGroups.add(key, prev);
				caseGroups.add(key, probeId);
			} else {
				singletonCaseGroups.put(key, probeId);
			}
		}
		return new ProbeIdSetImpl(caseGroups, singletonCaseGroups, probeIds.size());
	}


	@Override
	public String toString() {
		return "ProbeIdSet" + getOrderedList();
	}


	/**
	 * Returns the set of lower-case keys of the probe ids.
	 */
	public Set<String> keySet() {
		// Skips building a union when there are no groups; the two key sets never overlap.
		Set<String> keys;
		if (caseGroups.asMap().isEmpty()) {
			keys = singletonCaseGroups.keySet();
		} else {
			keys = CreateSet.asUnionOf(singletonCaseGroups.keySet(), caseGroups.asMap().keySet());
		}
		return Collections.unmodifiableSet(keys);
	}


	/**
	 * This method is used in toString() as well as for iteration.
	 */
	private List<String> getOrderedList() {
		// The fields never change after construction, so the list stays valid once built; it is
		// transient and gets rebuilt after deserialization.
		if (orderedList == null) {
			List<String> list = new ArrayList<String>(size());
			list.addAll(singletonCaseGroups.values());
			for (Set<String> caseGroup : caseGroups.asMap().values()) {
				list.addAll(caseGroup);
			}
			Collections.sort(list, PROBE_ID_COMPARATOR);
			orderedList = Collections.unmodifiableList(list);
		}
		return orderedList;
	}


	public Iterator<String> iterator() {
		return getOrderedList().iterator();
	}


	public List<String> asList() {
		return getOrderedList();
	}


	public boolean contains(String probeId) {
		if (probeId == null) {
			return false;
		}
		String key = probeId.toLowerCase();
		// A singleton matches any spelling, but a grouped key matches only an exact one: with
		// "Abc" alone, contains("ABC") is true, while with "Abc" and "ABC", contains("abc") is
		// false.
		return singletonCaseGroups.containsKey(key) || getCaseGroup(key).contains(probeId);
	}


	public int size() {
		return size;
	}


	public boolean isEmpty() {
		return size() == 0;
	}


	public Permutation createPermutationFor(Column<String> probeIds) {
		// Maps each id to its rank in the sorted order; rows matched by neither pass keep -1 in
		// newIndices.
		Map<String, Integer> index = new LinkedHashMap<String, Integer>(size());

		int i = 0;
		for (String probeId : this) {
			index.put(probeId, i++);
		}

		int[] newIndices = ArrayTools.createFilled(probeIds.getLength(), -1);
		int oldIndex;

		// first pass: exact matches
		oldIndex = 0;
		for (Iterator<String> it = probeIds.getMovableObjectIterator(); it.hasNext();) {
			String probeId = it.next();

			if (index.containsKey(probeId)) {
				// Removing the entry lets each set member go to at most one row, the first exact
				// match.
				int newIndex = index.remove(probeId);
				newIndices[oldIndex] = newIndex;
			}
			oldIndex++;
		}

		// second pass: case-insensitive matches against singletons
		oldIndex = 0;
		for (Iterator<String> it = probeIds.getMovableObjectIterator(); it.hasNext();) {
			String probeId = it.next();

			// Only rows that are still unmatched are tried, and only against singletons not
			// already taken, so exact matches win. Example: with the set "Abc","x" and the column
			// "ABC","x","y", pass one maps "x", pass two maps "ABC" to "Abc", and "y" keeps -1.
			if (newIndices[oldIndex] < 0) {
				String singleton = getSingleton(probeId.toLowerCase());
				if (singleton != null) {
					Integer newIndex = index.remove(singleton);
					if (newIndex != null) {
						newIndices[oldIndex] = newIndex;
					}
				}
			}
			oldIndex++;
		}

		return PermutationTools.getPermutation(newIndices, size());
	}


	public String getSingleton(String key) {
		return singletonCaseGroups.get(key);
	}


	public Set<String> getCaseGroup(String key) {
		String singleton = getSingleton(key);
		return singleton == null ? caseGroups.get(key) : Collections.singleton(singleton);
	}


	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof ProbeIdSet)) {
			return false;
		} else {
			ProbeIdSet other = (ProbeIdSet) obj;
			if (this.size() != other.size()) {
				return false;
			} else {
				Set<String> keys = keySet();
				Set<String> otherKeys = other.keySet();
				if (keys.size() != otherKeys.size()) {
					return false;
				}

				for (String key : keySet()) {
					if (!otherKeys.contains(key)) {
						return false;
					}
					String singleton1 = getSingleton(key);
					String singleton2 = other.getSingleton(key);
					// Singletons compare ignoring case, so two sets holding "Abc" and "ABC" as
					// singletons are equal; hashCode uses only lower-case singleton keys to stay
					// consistent with this.
					if (!Null.equalsIgnoreCase(singleton1, singleton2)) {
						return false;
					}
					// without singletons, the case groups must be equal
					if (singleton1 == null && !getCaseGroup(key).equals(other.getCaseGroup(key))) {
						return false;
					}
				}
				return true;
			}
		}
	}


	@Override
	public int hashCode() {
		int result = 19;
		result = 31 * result + singletonCaseGroups.keySet().hashCode();
		result = 31 * result + caseGroups.hashCode();
		return result;
	}


	public ProbeIdSet intersect(ProbeIdSet other, Target<String> skipped) {
		Set<String> result = new HashSet<String>();
		Set<String> allKeys = CreateSet.asUnionOf(keySet(), other.keySet());
		for (String key : allKeys) {
			// When both sides hold a singleton, this set's spelling is kept. Otherwise only
			// spellings found on both sides survive, and every other spelling goes to skipped: the
			// group {"Abc","ABC"} against the singleton "abc" keeps nothing and reports all three.
			String singleton1 = getSingleton(key);
			String singleton2 = other.getSingleton(key);
			if (singleton1 != null && singleton2 != null) {
				result.add(singleton1);
			} else {
				Set<String> group1 = getCaseGroup(key);
				Set<String> group2 = other.getCaseGroup(key);
				Set<String> group = CreateSet.asIntersectionOf(group1, group2);
				for (String probeId : group1) {
					if (!group.contains(probeId)) {
						skipped.put(probeId);
					}
				}
				for (String probeId : group2) {
					if (!group.contains(probeId)) {
						skipped.put(probeId);
					}
				}
				result.addAll(group);
			}
		}
		return ProbeIdSetImpl.fromProbeIds(result);
	}


	public ProbeIdSet union(ProbeIdSet other) {
		Set<String> result = new LinkedHashSet<String>();
		Set<String> allKeys = CreateSet.asUnionOf(keySet(), other.keySet());
		for (String key : allKeys) {
			// When either side has several spellings, all of them are kept: this set's singleton
			// "Abc" united with the group {"ABC","abc"} yields a group of three.
			String singleton1 = getSingleton(key);
			String singleton2 = other.getSingleton(key);
			if (singleton1 != null && singleton2 != null) {
				result.add(singleton1);
			} else {
				result.addAll(getCaseGroup(key));
				result.addAll(other.getCaseGroup(key));
			}
		}
		return ProbeIdSetImpl.fromProbeIds(result);
	}


}
