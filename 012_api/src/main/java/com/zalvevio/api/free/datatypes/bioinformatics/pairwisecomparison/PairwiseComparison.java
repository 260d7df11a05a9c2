/*
 * Groups an ordered list of objects with any number of square comparison tables stored under
 * string keys, one row and column per object. The constructor marks each object with this instance
 * as its container before storing it. Because putTable accepts only tables whose size equals the
 * object count, the objects must be set before any table is added. writeReplace and restoreState
 * move the objects and tables to and from a PairwiseComparisonValue.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.pairwisecomparison.PairwiseComparisonValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PairwiseComparison extends AbstractClcObject implements Replaceable {

	/**
	 * The position of an object in this list is its row and column index in every table.
	 */
	private final List<ClcObject> clcObjects = new ArrayList<ClcObject>();
	/**
	 * A LinkedHashMap keeps getComparisonKeys in the order the tables were added.
	 */
	private final Map<String, PairwiseComparisonTable> comparisons = new LinkedHashMap<String, PairwiseComparisonTable>();

	public PairwiseComparison(List<? extends ClcObject> clcObjects) {
		// Runs the empty no-argument constructor, so both collections are ready before the objects
		// are added.
		this();

		for (ClcObject clcObject : clcObjects) {
			clcObject.setContainerObject(this);
		}
		this.clcObjects.addAll(clcObjects);

	}

	public void putTable(String key, PairwiseComparisonTable Table) {
		if (key == null) {
			throw new NullPointerException("null key not allowed");
		}

		if (Table == null) {
			throw new NullPointerException("null table not allowed");
		}

		// A repeated key is rejected rather than replacing the table already stored.
		if (comparisons.containsKey(key)) {
			throw new IllegalArgumentException("The key " + key + " is already in use");
		}

		// Example: with three objects, a table of size 4 is rejected.
		if (getSize() != Table.getSize()) {
			throw new IllegalArgumentException("Wrong table size: " + Table.getSize() + " in object of size " + getSize());
		}

		comparisons.put(key, Table);
	}

	public Set<String> getComparisonKeys() {
		return Collections.unmodifiableSet(comparisons.keySet());
	}

	public PairwiseComparisonTable getTable(String key) {
		// Returns null for a key that was never put.
		return comparisons.get(key);
	}

	public int getSize() {
		return clcObjects.size();
	}

	@Override
	public String getClassKey() {
		return "PairwiseComparison";
	}

	@Override
	public List<ClcObject> getContainedObjects() {
		return Collections.unmodifiableList(clcObjects);
	}

	/**
	 * Used with restoreState, which fills the collections afterwards.
	 */
	public PairwiseComparison() {
	}

	public void restoreState(Object replace) throws ObjectStreamException {
		PairwiseComparisonValue object = (PairwiseComparisonValue) replace;
		// The base object state is restored first, then the objects, and only then
		// initializeContainedObjects runs; tables are put without the size check done by putTable.
		super.restoreStateClcObject(object);

		clcObjects.addAll(object.sequences);
		initializeContainedObjects();

		comparisons.putAll(object.comparisons);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		PairwiseComparisonValue object = new PairwiseComparisonValue();
		super.writeReplaceClcObject(object);

		// The value object refers to this instance's own list and map.
		object.sequences = clcObjects;
		object.comparisons = comparisons;

		return object;
	}

}
