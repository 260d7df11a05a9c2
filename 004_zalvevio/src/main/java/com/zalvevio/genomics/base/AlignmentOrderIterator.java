/*
 * Hands out spans from largest to smallest, ranked by length and then by count, and lets a caller
 * claim a span for one accumulator. Claiming also claims every span still waiting that overlaps
 * it, and drops those spans from the iteration, so each overlapping group is served once, through
 * its highest-ranked span. fromRecords builds the ranking from the reference accumulators only.
 */
package com.zalvevio.genomics.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.builder.CompareToBuilder;

public class AlignmentOrderIterator implements Iterator<Span> {



    /**
     * The full ranked order, kept unchanged for toString.
     */
    private final List<Span> sorted;
    /**
     * Spans not yet returned or claimed, in ranked order; next() and assign() both shrink it.
     */
    private final List<Span> remaining;

    private final Map<Span, VariantCallAccumulator> assigned = new HashMap<Span, VariantCallAccumulator>();

    public AlignmentOrderIterator(Map<Span, Integer> map) {
        List<Entry<Span, Integer>> list = new ArrayList<Entry<Span, Integer>>(map.entrySet());
        Collections.sort(list, EntryComparator.INSTANCE);
        sorted = new ArrayList<Span>(list.size());

        for(Iterator<Entry<Span, Integer>> it = list.iterator(); it.hasNext();) {
            Entry<Span, Integer> entry = it.next();
            sorted.add(entry.getKey());
        }

        remaining = new ArrayList<Span>(sorted);
    }

    @Override
    public boolean hasNext() {
        return remaining.size() > 0;
    }

    @Override
    public Span next() {
        return remaining.remove(0);
    }

    /**
     * Records the accumulator for the given span and for every remaining span that overlaps it.
     * For example, with A (length 10), then B (length 8, overlapping A), then C (length 5, not
     * overlapping): next() returns A, assign(A, acc) maps A and B to acc and removes B, and the
     * next call to next() returns C.
     */
    public void assign(Span changesForSpan, VariantCallAccumulator acc) {
        assigned.put(changesForSpan, acc);

        Collection<Span> matching = new ArrayList<Span>();
        for(Span unassigned : remaining) {
            if(changesForSpan.overlaps(unassigned)) {
                matching.add(unassigned);
                assigned.put(unassigned, acc);
                continue;
            }
        }

        if(matching.size() > 0) {
            remaining.removeAll(matching);
        }
    }

    public VariantCallAccumulator getAssigned(Span span) {
        return assigned.get(span);
    }

    public boolean hasAssigned() {
        return assigned.size() > 0;
    }

    @Override
    public String toString() {

        return sorted.toString();
    }



    // Orders by span length, then by count, both descending
    private static class EntryComparator implements Comparator<Entry<Span, Integer>> {
        static final EntryComparator INSTANCE = new EntryComparator();

        @Override
        public int compare(Entry<Span, Integer> x, Entry<Span, Integer> y) {
            return -new CompareToBuilder()
            .append(x.getKey().length(), y.getKey().length())
            .append(x.getValue(), y.getValue())
            .toComparison();
        }
    }


    /**
     * Only reference accumulators are ranked, by their count. Two accumulators that give an equal
     * Span keep only the count of the one put last.
     */
    public static AlignmentOrderIterator fromRecords(Collection<VariantCallAccumulator> variants) {
        Map<Span, Integer> ranking = new HashMap<Span, Integer>();
        for(VariantCallAccumulator v : variants) {
            if(!v.isReference()) {
                continue;
            }
            ranking.put(Span.of(v), v.getCount());
        }


        AlignmentOrderIterator order = new AlignmentOrderIterator(ranking);
        return order;
    }




}
