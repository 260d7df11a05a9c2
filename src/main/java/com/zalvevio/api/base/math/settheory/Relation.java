package com.zalvevio.api.base.math.settheory;

import java.util.Map;
import java.util.Set;

/**
 * A relation between the elements of a domain and those of a codomain.
 *
 * @see SetTheoryTools
 */
public interface Relation<A, B> {

	Set<A> domain();

	Set<B> codomain();

	/**
	 * @return the elements of the codomain that a is related to.
	 */
	Set<B> imageOf(A a);

	/**
	 * @return the elements of the domain that are related to b.
	 */
	Set<A> inverseImageOf(B b);

	/**
	 * @return each domain element with the elements it is related to.
	 */
	Map<A, Set<B>> map();

	/**
	 * @return each codomain element with the elements related to it.
	 */
	Map<B, Set<A>> inverseMap();

	boolean relates(A a, B b);

}
