/*
 * Orders a collection so that each element comes after all of its predecessors, with ordering
 * links taken from a predecessor function, a successor function, or both. Successor links are
 * inverted into a precomputed predecessor map, and when both kinds are given they are merged into
 * one map per element before sorting. sortByPredecessors does the work by repeated scans and
 * throws TopologicalSorterCycleException when every remaining element still waits on another
 * remaining one.
 */
package com.zalvevio.api.clc.util.toposort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TopologicalSorter {

	public static <V> List<V> sort(Collection<? extends V> elements, TopologicalOrderFunction<V> function)
			throws TopologicalSorterCycleException {
		return sort(elements, function, function);
	}

	public static <V> List<V> sort(Collection<? extends V> elements, PredecessorFunction<V> predecessorFunction,
			SuccessorFunction<V> successorFunction) throws TopologicalSorterCycleException {

		// Merges both link sources, so an edge given either as a predecessor of B or as a
		// successor of A is honoured.
		CompositePredecessorFunction<V> compositePredecessorFunction = new CompositePredecessorFunction<V>(elements,
				predecessorFunction, new SuccessorFunctionAsPredecessorFunction<V>(elements, successorFunction));

		return sortByPredecessors(elements, compositePredecessorFunction);

	}

	public static <V> List<V> sortBySuccessors(Collection<? extends V> elements, SuccessorFunction<V> successorFunction)
			throws TopologicalSorterCycleException {

		PredecessorFunction<V> predecessorFunction = new SuccessorFunctionAsPredecessorFunction<V>(elements,
				successorFunction);
		return sortByPredecessors(elements, predecessorFunction);
	}

	public static <V> List<V> sortByPredecessors(Collection<? extends V> elements,
			PredecessorFunction<V> predecessorFunction) throws TopologicalSorterCycleException {

		List<V> result = new ArrayList<V>(elements.size());
		// Insertion order is kept, so among ready elements the earliest in the input is picked
		// first, and duplicates collapse into one entry. Predecessors outside the input are never
		// in this set and so never block an element.
		Set<V> remaining = new LinkedHashSet<V>(elements);

		while (remaining.size() > 0) {

			V toAdd = null;

			// Each pass restarts from the front and takes the first element with no remaining
			// predecessor, which makes the sort quadratic in the element count. For input [C, A,
			// B] with A before B before C, pass one skips C because B remains and takes A, pass
			// two takes B, and pass three takes C.
			for (V tryFor : remaining) {
				Collection<? extends V> predecessors = predecessorFunction.getPredecessors(tryFor);
				boolean predecessorAmongRemaining = false;

				for (V predecessor : predecessors) {
					if (remaining.contains(predecessor)) {
						predecessorAmongRemaining = true;
						break;
					}
				}

				if (!predecessorAmongRemaining) {
					toAdd = tryFor;
					break;
				}

			}

			// No element was free, so the remaining elements form a cycle or wait on one.
			if (toAdd == null) {
				throw new TopologicalSorterCycleException("Cycle among " + remaining);
			}

			result.add(toAdd);
			remaining.remove(toAdd);
		}

		return result;
	}

	/**
	 * Inverts the successor links once in the constructor: for each element E and each successor S
	 * of E, E is recorded as a predecessor of S.
	 */
	private static class SuccessorFunctionAsPredecessorFunction<V> implements PredecessorFunction<V> {

		private final Map<V, Set<V>> elementToPredecessors = new HashMap<V, Set<V>>();

		public SuccessorFunctionAsPredecessorFunction(Collection<? extends V> elements,
				SuccessorFunction<V> successorFunction) {

			for (V element : elements) {
				Collection<? extends V> successors = successorFunction.getSuccessors(element);
				for (V successor : successors) {
					Set<V> predecessorsOfSuccessor = elementToPredecessors.get(successor);
					if (predecessorsOfSuccessor == null) {
						predecessorsOfSuccessor = new HashSet<V>();
						elementToPredecessors.put(successor, predecessorsOfSuccessor);
					}
					predecessorsOfSuccessor.add(element);
				}
			}
		}

		@Override
		public Collection<? extends V> getPredecessors(V o) {
			Collection<V> predecessors = elementToPredecessors.get(o);
			if (predecessors != null)
				return predecessors;

			// Elements that no element names as a successor have no predecessors here.
			return Collections.emptySet();
		}

	}

	/**
	 * Computes up front, for each input element, the union of the predecessors from all given
	 * functions; a lookup for an element not in the input returns null.
	 */
	private static class CompositePredecessorFunction<V> implements PredecessorFunction<V> {

		private final Map<V, Set<V>> elementToPredecessors = new HashMap<V, Set<V>>();

		@SafeVarargs
		public CompositePredecessorFunction(Collection<? extends V> elements, PredecessorFunction<V>... functions) {
			for (V element : elements) {
				Set<V> predecessors = new HashSet<V>();
				for (PredecessorFunction<V> function : functions) {
					Collection<? extends V> curPredecessors = function.getPredecessors(element);
					predecessors.addAll(curPredecessors);
				}

				elementToPredecessors.put(element, predecessors);
			}
		}

		@Override
		public Collection<? extends V> getPredecessors(V o) {
			return elementToPredecessors.get(o);
		}

	}
}
