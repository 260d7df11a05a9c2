package com.zalvevio.data;

/**
 * Builds the Replaceable for a value object of type T. A replacer is used instead of a
 * {@link com.zalvevio.data.persistence.Resolvable} where the Replaceable cannot be made empty
 * first and restored afterwards (for example when its fields are final).
 */
public interface Replacer<T extends AbstractValue> {

    /**
     * @return the class of the objects this replacer builds.
     */
    Class<? extends Replaceable> getReplaceableClass();

    /**
     * @return the class of the value objects this replacer reads.
     */
    Class<T> getValueClass();

    /**
     * @return the version of the value format this replacer reads; higher is newer.
     */
    int getTypeVersion();

    /**
     * @param value the value object that was read.
     * @return the object that the value object stands for.
     */
    Replaceable getReplacementFor(T value);
}
