/*
 * Gives, for one element, the elements that must follow it.
 */
package com.zalvevio.api.clc.util.toposort;

import java.util.Collection;

public interface SuccessorFunction<V> {

	public Collection<? extends V> getSuccessors(V o);

}
