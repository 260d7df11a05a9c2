package com.zalvevio.api.free.framework.searching;

import com.zalvevio.data.Replaceable;

/**
 * A kind of object that can be searched for, with the attributes it can be searched by.
 */
public interface SearchType extends Replaceable {

    /**
     * @return the classes of the objects of this type
     */
    public Class<?>[] getTypes();

    public String getDescription();

    public SearchAttribute[] getAvailableAttributes();
}
