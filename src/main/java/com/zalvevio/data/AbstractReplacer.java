package com.zalvevio.data;

/**
 * A {@link Replacer} that holds its replaceable and value classes. The type version is 1 unless a
 * subclass overrides {@link #getTypeVersion()}.
 */
public abstract class AbstractReplacer<T extends AbstractValue> implements Replacer<T> {

    private final Class<? extends Replaceable> replaceableClass;
    private final Class<T> valueClass;

    public AbstractReplacer(Class<? extends Replaceable> replaceableClass, Class<T> valueClass) {
        this.replaceableClass = replaceableClass;
        this.valueClass = valueClass;
    }

    public Class<? extends Replaceable> getReplaceableClass() {
        return replaceableClass;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public int getTypeVersion() {
        return 1;
    }
}
