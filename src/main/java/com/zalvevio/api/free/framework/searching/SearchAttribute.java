package com.zalvevio.api.free.framework.searching;

import com.zalvevio.data.Replaceable;

/**
 * An attribute that can be searched by, such as the name or the path.
 */
public interface SearchAttribute extends Replaceable {

    /**
     * @return the values the attribute can take and how they are compared
     */
    public SearchValueDomain getDomain();

    public String getDescription();

    /**
     * @return the identifier used in queries
     */
    public String getIdentifier();

    /**
     * @return the guide shown while a search on this attribute is typed
     */
    public SearchGuide getGuide();
}
