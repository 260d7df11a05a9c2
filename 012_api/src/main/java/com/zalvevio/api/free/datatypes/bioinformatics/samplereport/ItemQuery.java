package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

/**
 * Interface for query for report item data from a {@link SampleReport} instance.
 * 
 * @param <T> the type of the result object returned from calling {@link #execute()}
 */
public interface ItemQuery<T> {
    /**
     * Runs the query and returns a result of type T.
     */
    public T execute();
}
