package com.zalvevio.api.free.framework.searching;

import com.zalvevio.data.Replaceable;

/**
 * The values an attribute can take: which are valid and how they can be compared.
 */
public interface SearchValueDomain extends Replaceable {

    public boolean validates(SearchValue value);

    public SearchValueComparator[] getComparators();

    /**
     * @return the guide for typing a value, or null when the domain has none
     */
    public SearchGuide getInputGuide();

    public String getDescription();

}
