package com.zalvevio.api.free.datatypes.bioinformatics.stats;

public interface StatisticsFactory {
    /**
     * Returns an IndexedCounter which operates on integers at index0 and until index1 (excluded).
     */
    IndexedCounter createIndexedCounter(long index0, long index1);


    /**
     * A counter with no stated index range, used where the bounds are not known in advance.
     */
    public IndexedCounter createIndexedCounter();

    /**
     * Returns a BiindexedCounter which operates on integers from (index0, index1) until (index2, index3).
     */
    public BiindexedCounter createBiindexedCounter(long index0, long index1, long index2, long index3);
}
