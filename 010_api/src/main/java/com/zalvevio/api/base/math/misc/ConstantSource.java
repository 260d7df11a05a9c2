package com.zalvevio.api.base.math.misc;

/**
 * A {@link Source} that yields the same item for each call to get.
 */
public class ConstantSource<T> implements Source<T> {

    private final T t;

    /**
     * Create a new {@code ConstantSource} that yields {@code t} for each
     * call to {@code get}.
     */
    public ConstantSource(T t) {
        this.t = t;
    }

    public T get() {
        return t;
    }

}
