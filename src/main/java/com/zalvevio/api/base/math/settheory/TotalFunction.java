package com.zalvevio.api.base.math.settheory;

/**
 * A function in which every domain element is mapped to a codomain element.
 *
 * @see SetTheoryTools
 */
public interface TotalFunction<A, B> extends PartialFunction<A, B> {

}
