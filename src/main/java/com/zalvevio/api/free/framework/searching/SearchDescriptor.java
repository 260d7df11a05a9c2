package com.zalvevio.api.free.framework.searching;

import com.zalvevio.data.Replaceable;

/**
 * One condition of a search: an attribute, a comparator and a value.
 */
public interface SearchDescriptor extends Replaceable {

    public SearchAttribute getAttribute();

    public SearchValueComparator getComparator();

    public SearchValue getValue();

    /**
     * @return the condition as a text for the user
     */
    public String getHumanRepresentation();
}
