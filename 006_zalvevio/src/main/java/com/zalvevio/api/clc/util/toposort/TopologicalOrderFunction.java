/*
 * Supplies both predecessor and successor links from one object for TopologicalSorter.sort.
 */
package com.zalvevio.api.clc.util.toposort;

public interface TopologicalOrderFunction<V> extends PredecessorFunction<V>, SuccessorFunction<V> {

}
