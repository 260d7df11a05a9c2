package com.zalvevio.main.base.algo.sequence.attributes.accessor;

/**
 * Sequence property accessor. May be capable of getting, setting, or both.
 */
public interface SequencePropertyAccessor {

    /**
     * True if this accessor claims the column. The first accessor that claims it handles it.
     */
    boolean supportsColumnName(String columnName);

    /**
     * A display friendly description of the property, e.g. 'Taxonomy' or
     * '&lt;annotation name&gt; (attribute)'.
     */
    String getDescription(String columnName)
            throws IllegalArgumentException;

}
