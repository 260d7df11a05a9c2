package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Entry data model: add(int, int), and {@linkplain #getOverlapStart(int)} and {@link #getOverlap(int)} to query about
 * whether a position is found within any of the entries.
 */
public class OverlappingRegions
{
    /** The return value of {@link #getOverlapStart(int)} for those points that are outside all entries. */
    public static final int NO_CONTIG = -1;
    /**
     * Maps region start to exclusive end. Stored regions never overlap, but may touch, such as
     * [0-5)[5-8).
     */
    private final SortedMap<Integer, Integer> contigs = new TreeMap<Integer, Integer>();

    /**
     * Add an entry with the designated start and end position.
     *
     * @param start the start position
     * @param end the end position (exclusive)
     * @throws IllegalArgumentException if end is negative or smaller than start
     */
    public void add(int start, int end)
    {
        // Only end is checked for sign, so a negative start with a non-negative end is accepted.
        if(end < 0)
            throw new IllegalArgumentException("negative values are not allowed:" + end);
        if(start >= end)
        {
            // edge test case: empty overlap region
            if(start != end)
                throw new IllegalArgumentException("start > end: " + start + ", " + end);
            else
                return;
        }
        int useStart = start;
        // join with previous and next regions
        if(true)
        {
            // Regions starting strictly before start. Since stored regions are disjoint, only the
            // last one can reach into the new region.
            SortedMap<Integer, Integer> headMap = contigs.headMap(start);
            // check overlap with the preceding region
            if(!headMap.isEmpty())
            {
                int lastStart = headMap.lastKey();
                int lastEnd = headMap.get(lastStart);
                // Strictly greater: a region ending exactly at start stays separate rather than
                // being merged.
                if(lastEnd > start)
                {
                    useStart = lastStart;
                    if(lastEnd >= end)
                        // already completely covered
                        return;
                }
            }
        }
        // merge all regions starting within [useStart, end) into one region stored with useStart as key
        SortedMap<Integer, Integer> subMap = contigs.subMap(useStart, end);
        if(subMap.isEmpty())
        {
            contigs.put(start, end);
            return;
        }
        else
        {
            // The last region in the range ends furthest, as regions are sorted and disjoint.
            // Example: with [2-6)[8-12), add(4,9) uses start 2, and the end is max(12, 9) = 12,
            // giving [2-12).
            int useEnd =  Math.max(subMap.get(subMap.lastKey()), end);
            // clear submap
            for(Iterator<Map.Entry<Integer, Integer>> it = subMap.entrySet().iterator();it.hasNext();)
            {
                it.next();
                // Removing through the subMap view removes the entries from contigs.
                it.remove();
            }
            contigs.put(useStart, useEnd);
        }
    }

    /**
     * Which region does pos overlap?
     *
     * @param pos the position to look up
     * @return The maximal overlap region, with the start value of {@link #getOverlapStart(int)}, or null if pos is
     *         not within any entry
     */
    public Pair<Integer, Integer> getOverlap(int pos)
    {
        // Holds the regions starting at or before pos. Only the last can contain pos, and it does
        // when its end is past pos.
        SortedMap<Integer, Integer> headMap = contigs.headMap(pos+1);
        if(!headMap.isEmpty() && headMap.get(headMap.lastKey()) > pos)
        {
            return Pair.of(headMap.lastKey(),headMap.get(headMap.lastKey()));
        }
        return null;
    }

    /**
     * @param pos the position to look up
     * @return the start of the overlap region, or {@link #NO_CONTIG} if pos is not found within any entry
     */
    public int getOverlapStart(int pos)
    {
        SortedMap<Integer, Integer> headMap = contigs.headMap(pos+1);
        if(!headMap.isEmpty() && headMap.get(headMap.lastKey()) > pos)
            return headMap.lastKey();
        return NO_CONTIG;
    }
    
    /**
     * How many entries?
     *
     * @return the number of entries
     */
    public int size()
    {
        // Counts merged regions, which can be fewer than the number of add calls.
        return contigs.size();
    }

    /**
     * Get a string representation of the contigs
     *
     * @return the contigs as a sequence of [start-end) intervals
     */
    @Override
    public String toString()
    {
        final StringBuilder b = new StringBuilder();
        for(Map.Entry<Integer, Integer> entry : contigs.entrySet())
        {
            b.append("[").append(entry.getKey()).
                    append("-").append(entry.getValue()).append(")");
        }
        return b.toString();
    }

    /**
     * Static factory
     *
     * @param alignments the alignments whose main regions are added
     * @return the regions covered by the alignments
     */
    public static final OverlappingRegions from(Iterable<? extends ScatteredLocalAlignment> alignments)
    {
        OverlappingRegions o = new OverlappingRegions();
        for(ScatteredLocalAlignment a :  alignments)
            o.add(a.getMainStartPosition(), a.getMainEndPosition());
        return o;
    }

}
