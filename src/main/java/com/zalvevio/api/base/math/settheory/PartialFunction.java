package com.zalvevio.api.base.math.settheory;

/**
 * A relation in which each domain element is related to at most one codomain element.
 *
 * @see SetTheoryTools
 */
public interface PartialFunction<A, B> extends Relation<A, B> {

	/**
	 * @return the element a is mapped to, or null if a has no image.
	 */
	B of(A a);

}
