/*
 * Holds a set of probe IDs that is matched by lower-case form. An ID whose lower-case form occurs
 * once is kept in singletons; IDs that differ only in case are kept together in caseGroups under
 * their shared lower-case key. The static factories build an instance once, and no method changes
 * the maps after that. Iteration, asList and toString use one sorted list, which is built on first
 * use and then cached. createPermutationFor, intersect and union first look for exact matches and
 * then fall back to lower-case keys. intersect and union build their results through fromSet.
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
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CaseInsensitiveProbeIdSet implements ProbeIdSet {

    /**
     * Lower-case key mapped to the two or more original spellings that share it. fromSet only
     * creates a group when a second spelling arrives, so a key is never in both caseGroups and
     * singletons.
     */
    private final MapOfSets<String, String> caseGroups;
    /**
     * Lower-case key mapped to the only spelling that has that key. Insertion order is kept,
     * though iteration order comes from sortedList.
     */
    private final Map<String, String> singletons;
    /**
     * Size of the distinct input set, which equals the number of singletons plus all group
     * members.
     */
    private final int probeCount;
    /**
     * Lazy cache filled by sortedList. It is transient, so it is rebuilt after deserialization.
     */
    private transient List<String> sortedIds;

    /**
     * Drops every copy of any ID that occurs more than once and reports it to duplicateCollector
     * once. For example, A, b, A, A reports A a single time and yields a set holding only b.
     */
    static ProbeIdSet fromIterator(Iterator<String> probeIds, Target<String> duplicateCollector) {
        Set<String> ids = new LinkedHashSet<String>();
        Set<String> duplicates = new LinkedHashSet<String>();
        while (probeIds.hasNext()) {
            String id = probeIds.next();
            if (!ids.add(id)) {
                duplicates.add(id);
            }
        }
        for (String duplicate : duplicates)
            duplicateCollector.put(duplicate);
        ids.removeAll(duplicates);
        return fromSet(ids);
    }

    /**
     * Example: Probe, PROBE, x. Probe becomes a singleton. PROBE finds that singleton, so both
     * move into the group for "probe". x stays a singleton.
     */
    static ProbeIdSet fromSet(Set<String> probeIds) {
        Map<String, String> singletons = new LinkedHashMap<String, String>();
        MapOfSets<String, String> caseGroups = MapOfSets.createEmpty();
        Set<String> mappedLowercaseIds = caseGroups.asMap().keySet();
        for (String id : probeIds) {
            String key = id.toLowerCase();
            if (mappedLowercaseIds.contains(key)) {
                caseGroups.add(key, id);
            } else if (singletons.containsKey(key)) {
                // Moves the earlier spelling out of singletons so that the key stays in only one
                // map.
                caseGroups.add(key, singletons.remove(key));
                caseGroups.add(key, id);
            } else {
                singletons.put(key, id);
            }
        }
        return new CaseInsensitiveProbeIdSet(caseGroups, singletons, probeIds.size());
    }

    private CaseInsensitiveProbeIdSet(MapOfSets<String, String> caseGroups, Map<String, String> singletons, int probeCount) {
        this.caseGroups = caseGroups;
        this.singletons = singletons;
        this.probeCount = probeCount;
    }

    @Override
    public String toString() {
        return "ProbeIdSet" + sortedList();
    }

    @Override
    public Set<String> keySet() {
        // Returns lower-case keys, not original IDs. When there are no groups, it skips building
        // the union.
        if (caseGroups.asMap().isEmpty())
            return Collections.unmodifiableSet(singletons.keySet());
        else
            return Collections.unmodifiableSet(CreateSet.asUnionOf(singletons.keySet(), caseGroups.asMap().keySet()));
    }

    /**
     * Collects every original spelling and orders it with PROBE_ID_COMPARATOR. Its indexes are the
     * targets used by createPermutationFor.
     */
    private List<String> sortedList() {
        if (sortedIds == null) {
            List<String> list = new ArrayList<String>(size());
            list.addAll(singletons.values());
            for (Set<String> mapping : caseGroups.asMap().values()) {
                list.addAll(mapping);
            }
            Collections.sort(list, PROBE_ID_COMPARATOR);
            sortedIds = Collections.unmodifiableList(list);
        }
        return sortedIds;
    }

    public Iterator<String> iterator() {
        return sortedList().iterator();
    }

    @Override
    public List<String> asList() {
        return sortedList();
    }

    @Override
    public boolean contains(String probeId) {
        if (probeId == null)
            return false;
        final String key = probeId.toLowerCase();
        // A singleton matches in any case because only its key is compared. Grouped IDs must match
        // exactly.
        return singletons.containsKey(key) || getCaseGroup(key).contains(probeId);
    }

    @Override
    public int size() {
        return probeCount;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Maps each row of the column to the index of its ID in sortedList, and leaves -1 where
     * nothing matches.
     */
    @Override
    public Permutation createPermutationFor(Column<String> from) {
        Map<String, Integer> mapping = new LinkedHashMap<String, Integer>(size());
        int i = 0;
        for (String probeId : this) {
            mapping.put(probeId, i++);
        }
        Integer index;
        int[] permutation = ArrayTools.createFilled(from.getLength(), -1);

        int pos = 0;
        Iterator<?> fromIds = from.getMovableObjectIterator();
        while (fromIds.hasNext()) {
            String probeId = (String) fromIds.next();
            // Removing the matched entry means each index is used at most once, so a repeated ID
            // only maps its first row.
            if (mapping.containsKey(probeId)) {
                permutation[pos] = mapping.remove(probeId);
            }
            pos++;
        }
        // The second pass gives a case-insensitive match to rows still left unmatched. Example:
        // the set holds Abc and the column holds abc, x. The first pass finds nothing, this pass
        // maps abc to index 0, and x stays -1.
        pos = 0;
        Iterator<?> remainingIds = from.getMovableObjectIterator();
        while (remainingIds.hasNext()) {
            String probeId = (String) remainingIds.next();
            if (permutation[pos] < 0) {
                final String singleton = getSingleton(probeId.toLowerCase());
                if (singleton != null) {
                    // A null index means an earlier row has already taken that singleton.
                    index = mapping.remove(singleton);
                    if (index != null)
                        permutation[pos] = index;
                }
            }
            pos++;
        }
        return PermutationTools.getPermutation(permutation, size());
    }

    @Override
    public String getSingleton(String lowercaseId) {
        return singletons.get(lowercaseId);
    }

    /**
     * Wraps a singleton as a one-element set, so callers treat both kinds of entry alike.
     */
    @Override
    public Set<String> getCaseGroup(String lowercaseId) {
        String singleton = getSingleton(lowercaseId);
        if (singleton == null)
            return caseGroups.get(lowercaseId);
        else
            return Collections.singleton(singleton);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof ProbeIdSet))
            return false;

        ProbeIdSet other = (ProbeIdSet)o;

        if (size() != other.size())
            return false;

        Set<String> thisKeys = keySet();
        Set<String> thatKeys = other.keySet();

        if (thisKeys.size() != thatKeys.size())
            return false;

        // Singleton spellings are compared without regard to case, but case groups must be equal
        // exactly.
        for (String key : thisKeys) {
            if (!thatKeys.contains(key))
                return false;

            String singleton = getSingleton(key);
            if (!Null.equalsIgnoreCase(singleton, other.getSingleton(key)))
                return false;

            if (singleton == null && !getCaseGroup(key).equals(other.getCaseGroup(key)))
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 19;
        result = 31 * result + singletons.keySet().hashCode();
        result = 31 * result + caseGroups.hashCode();
        return result;
    }

    @Override
    public ProbeIdSet intersect(ProbeIdSet other, Target<String> vetoStrategy) {
        Set<String> commonIds = new HashSet<String>();
        for (String id : CreateSet.asUnionOf(keySet(), other.keySet())) {
            String thisMapping = getSingleton(id);
            String otherMapping = other.getSingleton(id);
            if (thisMapping != null && otherMapping != null) {
                commonIds.add(thisMapping);
            } else {
                Set<String> thisGroup = getCaseGroup(id);
                Set<String> otherGroup = other.getCaseGroup(id);
                Set<String> intersection = CreateSet.asIntersectionOf(thisGroup, otherGroup);
                for (String eliminated : thisGroup) {
                    if (!intersection.contains(eliminated)) {
                        vetoStrategy.put(eliminated);
                    }
                }
                for (String eliminated : otherGroup) {
                    if (!intersection.contains(eliminated)) {
                        vetoStrategy.put(eliminated);
                    }
                }
                commonIds.addAll(intersection);
            }
        }
        return fromSet(commonIds);
    }

    @Override
    public ProbeIdSet union(ProbeIdSet other) {
        Set<String> ids = new LinkedHashSet<String>();
        for (String id : CreateSet.asUnionOf(keySet(), other.keySet())) {
            String thisSingleton = getSingleton(id);
            String otherSingleton = other.getSingleton(id);
            if (thisSingleton != null && otherSingleton != null) {
                ids.add(thisSingleton);
            } else {
                ids.addAll(getCaseGroup(id));
                ids.addAll(other.getCaseGroup(id));
            }
        }
        return fromSet(ids);
    }
}
