/*
 * Memoizes per-position counter values for match lists in a ten-slot cache keyed by match list id
 * and, for sequence clusters, the global alignment version. getFromCache looks for the slot about
 * the match list and returns a value already held there. On a miss, getFromCacheAtMiss recomputes
 * a window of up to 2048 positions for every currently active counter at once and keeps the
 * previous window as a fallback; the new entry then replaces the old slot or takes a new one. All
 * cache state is static and shared, and getFromCache is synchronized, so the miss path reached
 * through it runs under that lock.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class CounterCache {
    private CounterCache() {
    }

    /**
     * Slots hold at most one entry per match list id and version; an entry whose version no longer
     * matches stays in its slot until that slot is reused.
     */
    private static final CacheEntry[] CACHE = new CacheEntry[10];

    /**
     * Tries the slot hit last first, then scans all slots; during the scan vacantIndex ends as the
     * highest empty slot seen before any match. The counter is added to RECENT_COUNTERS before the
     * miss path runs, so the requested counter is never dropped from the active set.
     */
    static synchronized int getFromCache(final MatchList matchList, final GlobalAlignment globalAlignment, final SymbolSource reference, final int alignmentPosition, final Counter counter) {
        RECENT_COUNTERS.add(counter);
        int oldIndex = -1;
        int vacantIndex = -1;
        if (0 <= lastIndex && CACHE[lastIndex].isAbout(matchList)) {
            oldIndex = lastIndex;
        } else {
            for (int i = 0; i < CACHE.length; i++) {
                if (CACHE[i] == null) {
                    vacantIndex = i;
                } else if (CACHE[i].isAbout(matchList)) {
                    oldIndex = i;
                    break;
                }
            }
        }
        CacheEntry oldEntry = null;
        if (0 <= oldIndex) {
            oldEntry = CACHE[oldIndex];
            CachedValues cachedValues = oldEntry.values.get(counter);
            if (cachedValues != null) {
                if (cachedValues.contains(alignmentPosition)) {
                    return cachedValues.getValueFor(alignmentPosition);
                }
            }
        }
        CacheEntry newEntry = getFromCacheAtMiss(matchList, globalAlignment, reference, alignmentPosition, counter, oldEntry);
        int newIndex;
        if (0 <= oldIndex) {
            newIndex = oldIndex;
        } else if (0 <= vacantIndex) {
            newIndex = vacantIndex;
        } else {
            // All ten slots are full and none matches, so slots are replaced round-robin after the
            // one used last, e.g. lastIndex 9 gives slot 0.
            newIndex = (lastIndex + 1) % CACHE.length;
        }
        CACHE[newIndex] = newEntry;
        lastIndex = newIndex;
        return newEntry.values.get(counter).getValueFor(alignmentPosition);
    }

    /**
     * Counters computed together on each miss; RECENT_COUNTERS collects the counters requested
     * since it was last cleared.
     */
    private static final Set<Counter> ACTIVE_COUNTERS = EnumSet.noneOf(Counter.class);
    private static final Set<Counter> RECENT_COUNTERS = EnumSet.noneOf(Counter.class);
    private static int recentCounterAge = 0;

    static CacheEntry getFromCacheAtMiss(final MatchList matchList, final GlobalAlignment globalAlignment, final SymbolSource reference, final int alignmentPosition, final Counter counter, CacheEntry oldEntry) {
        // Every third miss whose counter was already active clears RECENT_COUNTERS, so a counter
        // stays active only if it is requested again between clearings; a newly added counter does
        // not advance the age.
        boolean newCounter = ACTIVE_COUNTERS.add(counter);
        ACTIVE_COUNTERS.retainAll(RECENT_COUNTERS);
        if (!newCounter) {
            recentCounterAge++;
            if (recentCounterAge == 3) {
                RECENT_COUNTERS.clear();
                recentCounterAge = 0;
            }
        }
        final Counter[] counters = ACTIVE_COUNTERS.toArray(new Counter[ACTIVE_COUNTERS.size()]);
        final int maxPos = globalAlignment.getLength(false);
        // The default window is centered on the position and clipped to [0, maxPos), e.g. position
        // 100 gives 0 to 1124.
        int cacheStart = Math.max(0, alignmentPosition - CACHE_SIZE / 2);
        int cacheEnd = Math.min(maxPos, alignmentPosition + CACHE_SIZE / 2);
        CachedValues oldCachedValues = oldEntry == null ? null : oldEntry.values.get(counter);
        if (oldCachedValues != null) {
            // Extend the cached window next to the previous one when reading sequentially
            if (oldCachedValues.startsJustAfter(alignmentPosition)) {
                // The position lies in the 2048 positions before the old window, so the new window
                // is the 2048 directly before it, e.g. old start 3000 and position 2500 give 952
                // to 3000.
                cacheStart = Math.max(0, oldCachedValues.startPosition() - CACHE_SIZE);
                cacheEnd = oldCachedValues.startPosition();
            } else if (oldCachedValues.endsJustBefore(alignmentPosition)) {
                // Likewise after the old end: an old window of 1000 to 3048 and position 3100 give
                // 3048 to 5096, clipped at maxPos.
                cacheStart = oldCachedValues.endPosition();
                cacheEnd = Math.min(maxPos, oldCachedValues.endPosition() + CACHE_SIZE);
            }
        }
        // One buffer per active counter, each read afterwards as that counter's values starting at
        // cacheStart.
        final int[][] buffers = new int[counters.length][cacheEnd - cacheStart];
        Counter.fillValues(matchList, globalAlignment, reference, cacheStart, cacheEnd, counters, buffers);
        Map<Counter, CachedValues> map = new EnumMap<Counter, CachedValues>(Counter.class);
        for (int i = 0; i < counters.length; i++) {
            // The old entry's values for the same counter become the fallback, so the adjacent
            // previous window stays readable; counters no longer active are left out of the new
            // entry.
            map.put(counters[i], new CachedValues(cacheStart, buffers[i], oldEntry == null ? null : oldEntry.values.get(counters[i]), alignmentPosition));
        }
        return new CacheEntry(matchList, map);
    }

    /**
     * Identifies cached data by match list id plus global alignment version, which is 0 for match
     * lists that are not sequence clusters, so a version change makes isAbout fail and forces
     * recomputation.
     */
    private static final class CacheEntry {
        String matchListId;
        long globalAlignmentVersion;
        Map<Counter, CachedValues> values;

        public CacheEntry(final MatchList matchList, final Map<Counter, CachedValues> values) {
            this.matchListId = matchList.getId();
            this.globalAlignmentVersion = getGlobalAlignmentVersion(matchList);
            this.values = values;
        }

        boolean isAbout(final MatchList matchList) {
            return matchListId.equals(matchList.getId()) && globalAlignmentVersion == getGlobalAlignmentVersion(matchList);
        }

        long getGlobalAlignmentVersion(final MatchList matchList) {
            return matchList instanceof SequenceCluster ? ((SequenceCluster) matchList).getGlobalAlignmentVersion() : 0;
        }
    }

    /**
     * Values for one counter over [positionOffset, positionOffset + values.length), backed by one
     * previous window and by a bounded record of the positions at which windows were created.
     */
    private static final class CachedValues {
        int positionOffset;
        int[] values;
        CachedValues fallback;
        Map<Integer, Integer> recentValues;

        public CachedValues(final int positionOffset, final int[] values, final CachedValues fallback, final int creatingPosition) {
            this.positionOffset = positionOffset;
            this.values = values;
            this.fallback = fallback;
            // Cutting the fallback's own fallback keeps the chain one level deep, so older windows
            // can be collected; the recent-values map is shared along the chain.
            if (fallback != null) {
                this.recentValues = fallback.recentValues;
                fallback.fallback = null;
            } else {
                // Insertion-ordered map that drops its eldest entry once it holds more than 1000
                // entries.
                this.recentValues = new LinkedHashMap<Integer, Integer>() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected boolean removeEldestEntry(Map.Entry<Integer, Integer> eldest) {
                        return RECENT_VALUES_SIZE < size();
                    }
                };
            }
            // Remembers the value at the position that triggered this window, so it stays
            // answerable after later windows move away and this one leaves the chain.
            recentValues.put(creatingPosition, getValueFor(creatingPosition));
        }

        boolean contains(final int position) {
            return containsHere(position) || fallback != null && fallback.containsHere(position) || recentValues.containsKey(position);
        }

        private boolean containsHere(final int position) {
            return startPosition() <= position && position < endPosition();
        }

        int startPosition() {
            return positionOffset;
        }

        int endPosition() {
            return positionOffset + values.length;
        }

        /**
         * True when the position falls in the CACHE_SIZE positions just before this window, e.g. a
         * start of 3000 covers 952 to 2999.
         */
        boolean startsJustAfter(final int position) {
            return startPosition() - CACHE_SIZE <= position && position < startPosition();
        }

        boolean endsJustBefore(final int position) {
            return endPosition() <= position && position < endPosition() + CACHE_SIZE;
        }

        /**
         * Looks in this window, then the fallback, then the recent values, in the same order that
         * contains checks.
         */
        int getValueFor(final int position) {
            if (containsHere(position)) {
                int result = values[position - positionOffset];
                return result;
            } else if (fallback != null && fallback.containsHere(position)) {
                int result = fallback.getValueFor(position);
                return result;
            } else {
                return recentValues.get(position);
            }
        }
    }

    private static final int CACHE_SIZE = 2 * 1024;
    private static final int RECENT_VALUES_SIZE = 1 * 1000;
    private static int lastIndex = -1;
}
