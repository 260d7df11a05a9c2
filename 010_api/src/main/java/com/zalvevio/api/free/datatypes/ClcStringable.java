package com.zalvevio.api.free.datatypes;

/**
 * An object can implement this interface if it contains something that can be expressed as a string.
 */
public interface ClcStringable extends ClcObject {

    /**
     * Convert to java string.
     *
     * @return a string representation of the object
     */
    String asString();
}
