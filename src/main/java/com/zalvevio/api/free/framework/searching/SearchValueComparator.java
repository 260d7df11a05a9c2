package com.zalvevio.api.free.framework.searching;

import com.zalvevio.data.Replaceable;

/**
 * How a value is compared, such as "contains" or "is equal to".
 */
public interface SearchValueComparator extends Replaceable {

    /**
     * @return the text shown for the comparator
     */
    public String getComparatorDescription();

    /**
     * @return the operator, one of the OP_ constants of {@link SearchDefinitions}
     */
    public String getIdentifier();
}
