/*
 * Result part holding a sparse map from position to count for a range. On request it turns that
 * map into a dense array with one slot per bucket. The map is kept by reference and may still be
 * filled by its producer, so reading locks on it.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

public class CountResultPart implements ResultPart<int[]> {

    private final int start;
    private final int end;
    private final boolean done;
    private final Granularity granularity;
    private final SortedMap<Integer, Integer> pos2count;

    public CountResultPart(int start, int end, boolean done,
            SortedMap<Integer, Integer> pos2count, Granularity granularity){
        this.start = start;
        this.end = end;
        this.done=done;
        this.granularity = granularity;
        this.pos2count = pos2count;
    }

    public int getEnd() {
        return end;
    }

    public int[] getResult() {
        int zoomedStart = granularity.floor(start);
        int zoomedEnd = granularity.ceil(end);
        // Counts the buckets of size granularity.level between the rounded bounds. For example,
        // rounded bounds 10 and 50 at level 10 give an array of 4.
        int length = (zoomedEnd - zoomedStart) / granularity.level;
        int[] res = new int[length];
        synchronized(pos2count){
            for(Iterator<Map.Entry<Integer, Integer>> it = pos2count.entrySet().iterator(); it.hasNext();){
                Map.Entry<Integer, Integer> next = it.next();
                Integer pos = next.getKey();
                Integer count = next.getValue();
                // Entries arrive in ascending key order, so the first key at or past zoomedEnd
                // ends the scan. Keys below zoomedStart are skipped.
                if(pos>=zoomedEnd)
                    break;
                if(pos<zoomedStart)
                    continue;
                // With zoomedStart 10 and level 10, key 37 lands in slot 2. Counts of several keys
                // in one slot are summed.
                int bucket = (pos-zoomedStart)/granularity.level;
                res[bucket] += count;
            }
            return res;
        }
    }

    public int getStart() {
        return start;
    }

    public boolean isComplete() {
        return done;
    }

    public Granularity getGranularity(){
        return granularity;
    }

    public SortedMap<Integer, Integer> getPos2Count() {
        return pos2count;
    }

}
