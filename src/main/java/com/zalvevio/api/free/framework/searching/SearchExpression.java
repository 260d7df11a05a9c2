package com.zalvevio.api.free.framework.searching;

import com.zalvevio.data.Replaceable;

/**
 * A search: the type of objects searched for, the conditions they must meet and the container
 * searched in. Built with {@link SearchExpressionBuilder}.
 */
public interface SearchExpression extends Replaceable {

    /**
     * @return the ID of the container searched in, or null for no container
     */
    public String getContainerID();

    /**
     * @return the type of objects searched for
     */
    public SearchType searchableType();

    /**
     * @return the conditions, in the order they were added
     */
    public SearchDescriptor[] getSearchDescriptors();
}
