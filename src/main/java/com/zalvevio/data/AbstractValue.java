package com.zalvevio.data;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Base class of the value objects that {@link Replaceable#writeReplace()} returns. When a value
 * object is read by Java serialization, readResolve hands it to the resolver, which returns the
 * Replaceable restored from it.
 */
public abstract class AbstractValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * @return the object that this value object stands for.
     */
    protected Object readResolve() throws ObjectStreamException {
        return ResolverFactory.getResolver().getReplacementFor(this);
    }
}
