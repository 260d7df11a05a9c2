/*
 * Gives, for one element, the elements that must precede it.
 */
package com.zalvevio.api.clc.util.toposort;

import java.util.Collection;

public interface PredecessorFunction<V> {

	public Collection<? extends V> getPredecessors(V o);

}
