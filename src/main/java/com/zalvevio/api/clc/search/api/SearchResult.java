package com.zalvevio.api.clc.search.api;

/**
 * One hit of a search on a <code>DataSource</code>. The results table shows one row per result,
 * with the value of each of the data source's search result fields.
 *
 * @see DataSource#search(java.util.List, com.zalvevio.api.base.process.Activity)
 */
public interface SearchResult {

    /**
     * Get the value of a field for this result.
     * @param field one of the data source's search result fields
     * @return the value, or <code>null</code> if this result has none for the field
     */
    public <T> T getValue(Field<T> field);
}
