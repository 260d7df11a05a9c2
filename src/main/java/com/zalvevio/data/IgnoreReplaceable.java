package com.zalvevio.data;

/**
 * Stands for a value class whose contents are no longer used: it is restored from such a value
 * without reading it, and writes itself as null.
 */
public class IgnoreReplaceable implements Replaceable {

    private static final long serialVersionUID = 1L;

    private final Class<?> valueClass;

    /**
     * @param valueClass the value class this object stands for.
     */
    public IgnoreReplaceable(Class<?> valueClass) {
        this.valueClass = valueClass;
    }

    public Class<?> getValueClass() {
        return valueClass;
    }

    public Object writeReplace() {
        return null;
    }

    public void restoreState(Object value) {
    }
}
