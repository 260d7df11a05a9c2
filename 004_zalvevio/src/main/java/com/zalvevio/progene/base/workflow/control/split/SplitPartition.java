/*
 * Sorts items into three kinds by how they appear in two maps from keys to item collections, then
 * groups the third kind so that no group mixes conflicting relations. partition first unions each
 * map's values and sorts each item into first, second or a shared list. It hands the shared items
 * to buildGroups, which inverts both maps and places each item greedily in the first compatible
 * ElementGroup. The constructor then exposes the non-empty lists, followed by all groups, as
 * candidates. Inside every list and group, items keep their input order.
 */
package com.zalvevio.progene.base.workflow.control.split;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

class SplitPartition<E, T>
{
    private final ElementList<E> first, second;
    private final Collection<ElementGroup<E, T>> groups;
    /**
     * First and second appear only when non-empty, followed by every group; groups are created
     * with a member, so each candidate holds at least one item.
     */
    private final Collection<ElementList<E>> candidates;

    public SplitPartition(ElementList<E> first, ElementList<E> second, Collection<ElementGroup<E, T>> groups)
    {
        this.first = first;
        this.second = second;
        this.groups = groups;
        candidates = new ArrayList<>();
        if (first.hasItems())
        {
            candidates.add(first);
        }
        if (second.hasItems())
        {
            candidates.add(second);
        }
        candidates.addAll(groups);
    }

    public ElementList<E> getFirst()
    {
        return first;
    }

    public ElementList<E> getSecond()
    {
        return second;
    }

    public Collection<ElementGroup<E, T>> getGroups()
    {
        return groups;
    }

    public Collection<ElementList<E>> getCandidates()
    {
        return candidates;
    }

    /**
     * @param items Items in original order.
     */
    public static <E, T> SplitPartition<E, T> partition(Collection<E> items,
            Map<T, Collection<E>> downstreamMap,
            Map<T, Collection<E>> upstreamMap)
    {
        // Union of all downstreamMap values; membership in these unions, not the keys, decides
        // which list an item joins.
        Set<E> downstream = new HashSet<>();
        for (Collection<E> values : downstreamMap.values())
        {
            downstream.addAll(values);
        }
        Set<E> upstream = new HashSet<>();
        for (Collection<E> values : upstreamMap.values())
        {
            upstream.addAll(values);
        }

        ElementList<E> onlyDown = new ElementList<>();
        ElementList<E> onlyUp = new ElementList<>();
        Collection<E> both = new ArrayList<>();
        for (E item : items)
        {
            // An item missing from every downstream collection lands in first even if it appears
            // upstream; items absent from both maps land here too.
            if (!downstream.contains(item))
            {
                onlyDown.add(item);
            }
            else if (!upstream.contains(item))
            {
                onlyUp.add(item);
            }
            else
            {
                // Only items found in both unions reach grouping, so both inverted-map lookups in
                // buildGroups find entries for them.
                both.add(item);
            }
        }

        Collection<ElementGroup<E, T>> groups;
        if (both.size() > 0)
        {
            groups = buildGroups(both, downstreamMap, upstreamMap);
        }
        else
        {
            // With no shared items, groups is an immutable empty set.
            groups = Collections.emptySet();
        }
        return new SplitPartition<>(onlyDown, onlyUp, groups);
    }

    private static <E, T> Collection<ElementGroup<E, T>> buildGroups(Collection<E> items,
            Map<T, Collection<E>> downstreamMap,
            Map<T, Collection<E>> upstreamMap)
    {
        Collection<ElementGroup<E, T>> groups = new ArrayList<>();

        Map<E, Collection<T>> inDownstream = invert(downstreamMap);
        Map<E, Collection<T>> inUpstream = invert(upstreamMap);

        // Greedy first fit in input order. For example, a with down {X} and up {Y} starts group 1
        // (downstream {X}, upstream {Y}). Next, b with down {Y} and up {Z} is refused because
        // group 1's upstream holds Y, so it starts group 2. Then c with down {X} and up {Y} joins
        // group 1.
        for (E item : items)
        {
            boolean added = false;
            Collection<T> down = inDownstream.getOrDefault(item, Collections.emptySet());
            Collection<T> up = inUpstream.getOrDefault(item, Collections.emptySet());
            for (ElementGroup<E, T> group : groups)
            {
                if (group.canJoin(down, up))
                {
                    group.addMember(item, down, up);
                    added = true;
                    break;
                }
            }
            if (!added)
            {
                ElementGroup<E, T> group = new ElementGroup<>();
                group.addMember(item, down, up);
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Maps each value to the keys whose collection contains it; a value listed twice under one key
     * records that key twice.
     */
    private static <K, V> Map<V, Collection<K>> invert(Map<K, Collection<V>> keyToValues)
    {
        Map<V, Collection<K>> valueToKeys = new HashMap<>();
        for (Map.Entry<K, Collection<V>> entry : keyToValues.entrySet())
        {
            K key = entry.getKey();
            for (V value : entry.getValue())
            {
                Collection<K> keys = valueToKeys.get(value);
                if (keys == null)
                {
                    keys = new ArrayList<>();
                    valueToKeys.put(value, keys);
                }
                keys.add(key);
            }
        }
        return valueToKeys;
    }

    public static class ElementList<E> implements Iterable<E>
    {
        /**
         * ArrayList keeps insertion order and duplicates; contains is a linear scan.
         */
        private final Collection<E> items = new ArrayList<>();

        @SuppressWarnings("lgtm[java/dereferenced-value-may-be-null]")
        public void add(E item)
        {
            this.items.add(item);
        }

        @SuppressWarnings("lgtm[java/dereferenced-value-may-be-null]")
        public boolean contains(E item)
        {
            return items.contains(item);
        }

        public Collection<E> getItems()
        {
            return items;
        }

        public boolean hasItems()
        {
            return items.size() > 0;
        }

        @Override
        public Iterator<E> iterator()
        {
            return items.iterator();
        }

        @Override
        public String toString()
        {
            return items.toString();
        }
    }

    public static class ElementGroup<E, T> extends ElementList<E>
    {
        /**
         * Keys gathered from all members; LinkedHashSet drops repeats and keeps first-seen order
         * for toString.
         */
        private final Collection<T> downstream = new LinkedHashSet<>();
        private final Collection<T> upstream = new LinkedHashSet<>();

        /**
         * Returns false when the candidate's up keys overlap the group's collected downstream
         * keys, or its down keys overlap the group's upstream keys; an empty group accepts any
         * member.
         */
        public boolean canJoin(Collection<T> down, Collection<T> up)
        {
            /* A member is rejected if its relations conflict with those already collected in the group. */

            if (CollectionUtils.containsAny(downstream, up))
            {
                return false;
            }
            if (CollectionUtils.containsAny(upstream, down))
            {
                return false;
            }
            return true;
        }

        /**
         * Does not call canJoin itself, so callers must test first.
         */
        public void addMember(E member, Collection<T> down, Collection<T> up)
        {
            add(member);
            this.downstream.addAll(down);
            this.upstream.addAll(up);
        }

        public Collection<T> getDownstream()
        {
            return downstream;
        }

        public Collection<T> getUpstream()
        {
            return upstream;
        }

        @Override
        public String toString()
        {
            return super.toString() + "; downstream of " + downstream + "; upstream of " + upstream;
        }
    }
}
