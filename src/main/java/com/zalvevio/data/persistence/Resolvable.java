package com.zalvevio.data.persistence;

import com.zalvevio.data.Replaceable;

/**
 * Pairs a value class with a factory for the empty Replaceable that is restored from it.
 */
public interface Resolvable {

    /**
     * @return the value class this resolvable handles.
     */
    Class<?> getValueObjectClass();

    /**
     * @return an empty object that {@link Replaceable#restoreState(Object)} fills.
     */
    Replaceable getReplaceable();
}
