package com.zalvevio.dna.base.algo.multisitegatewaycloning.util;

/**
 * A yes/no test applied to one item at a time.
 */
public interface Predicate<T> {

    public boolean apply(T item);

}
