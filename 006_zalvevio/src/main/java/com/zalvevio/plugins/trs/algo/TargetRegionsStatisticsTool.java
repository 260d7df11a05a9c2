/*
 * Static helpers over a Region, a set of intervals on a sequence. One computes the GC fraction of
 * the region's symbols, one yields the region's 0-based positions across all intervals in order,
 * and one yields its symbols read from a shared source iterator.
 */
package com.zalvevio.plugins.trs.algo;

import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.genomics.base.algo.RegionBasedSymbolIterator;

import java.util.Iterator;

public class TargetRegionsStatisticsTool {

    private TargetRegionsStatisticsTool() {
    }

    /**
     * Counts the symbols whose alphabet synonym is index 1 or 2 over every interval, then divides
     * by the region size. A region of size 10 with 4 such symbols gives 0.4. When no such symbol
     * is counted, the method returns 0.0 without dividing.
     */
    public static double getGCRatio(SymbolSource seq, Region r) {
        int size = r.getSize();
        int gc = 0;
        Alphabet alphabet = seq.getAlphabet();
        for (Interval interval : r) {
            BulkByteIterator iterator = seq.getSymbolIterator(interval.getFirstPos().getMin(), interval.getLastPos().getMax());
            while (iterator.hasNext()) {
                byte symbol = alphabet.getSynonym(iterator.next());
                // symbol indices 1 and 2 are C and G
                if (symbol == 1 || symbol == 2) {
                    gc++;
                }
            }
        }
        return gc == 0 ? 0.0 : (double) gc / size;
    }

    /**
     * Returns a position iterator with 0-based starting positions.
     */
    public static IntegerIterator getMainPositionIterator(Region r) {
        Iterator<Interval> intervalIterator = r.iterator();
        // Maps each interval to an integer range from its first to its last position, then
        // flattens these ranges in interval order into one iterator.
        return Comprehension.flattenIteratorOfIntegerIterators(IteratorTools.getMappedIterator(intervalIterator, new Mapper<Interval, IntegerIterator>() {
            @Override
            public IntegerIterator getMappingOf(Interval source) {
                return IteratorTools.getIntegers(source.getFirstPos().getMin(), source.getLastPos().getMax());
            }
        }));
    }

    public static ByteIterator getSymbolIterator(Region r, BulkByteIterator symbolSourceIterator) {
        return new RegionBasedSymbolIterator(symbolSourceIterator, r.iterator());
    }
}
