package com.zalvevio.data;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * An object that is saved as a value object. Java serialization calls writeReplace, which hands
 * over a value object (an {@link AbstractValue}); when the value object is read, the resolver
 * finds the Replaceable that belongs to it and passes it to {@link #restoreState(Object)}.
 */
public interface Replaceable extends Serializable {

    /**
     * @return the value object that is written in place of this object.
     */
    Object writeReplace() throws ObjectStreamException;

    /**
     * Restores this object from a value object written by {@link #writeReplace()}.
     * @param value the value object that was read.
     */
    void restoreState(Object value) throws ObjectStreamException;
}
