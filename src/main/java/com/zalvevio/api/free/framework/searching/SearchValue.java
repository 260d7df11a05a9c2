package com.zalvevio.api.free.framework.searching;

import com.zalvevio.data.Replaceable;

/**
 * A value searched for.
 */
public interface SearchValue extends Replaceable {

    /**
     * @return the value as typed
     */
    public String getValue();

    public String getDescription();
}
