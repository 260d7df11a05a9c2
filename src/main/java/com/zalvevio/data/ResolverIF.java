package com.zalvevio.data;

import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

/**
 * Maps value classes to the Replaceable objects that are restored from them.
 */
public interface ResolverIF {

    void registerResolvable(Resolvable resolvable);

    void registerReplacer(Replacer<?> replacer);

    /**
     * @return a new, empty Replaceable for the value class, or null when a replacer handles it.
     * @throws UnrecognizedClassResolverException when nothing is registered for the class.
     */
    Replaceable getReplacingObjects(Class<?> valueClass);

    Replaceable getReplacementFor(AbstractValue value) throws ObjectStreamException;

    Class<? extends Replaceable> getReplacementClassFor(Class<? extends AbstractValue> valueClass);

    /**
     * @return the highest type version registered for the replaceable class name, or null.
     */
    Integer getTypeVersion(String className);
}
