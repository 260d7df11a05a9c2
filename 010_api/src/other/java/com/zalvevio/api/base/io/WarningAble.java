package com.zalvevio.api.base.io;

import java.util.List;

/**
 * This Interface makes it possible for an Object to return warnings generated during an operation
 */
public interface WarningAble {

    /**
     * Returns a list of warning messages for the previous operation of the object
     * Could be an import or an export
     * 
     * @return a list of warning messages
     */
    public List<String> getWarnings();
}
