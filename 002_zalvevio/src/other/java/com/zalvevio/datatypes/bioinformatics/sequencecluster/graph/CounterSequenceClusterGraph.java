/*
 * Produces per-column graph values for a sequence cluster by delegating to one Counter, names the
 * graph after that counter and leaves its range open. For persistence it swaps itself for a value
 * object holding the counter's name, and on restore it looks the counter up again by that name.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster.graph;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.Counter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.graph.CounterSequenceClusterGraphValue;

import java.text.NumberFormat;

/**
 * Built-in implementation of SequenceClusterGraph. Always created with a specified Counter.
 * @see SequenceClusterGraph
 * @see SequenceClusterGraphFactory
 */

public final class CounterSequenceClusterGraph extends AbstractSequenceClusterGraph implements Replaceable {


	/**
	 * Creates new instance of this class.
	 * @param counter The counter used to count values in this graph.
	 */

	public CounterSequenceClusterGraph(final Counter counter) {
		this.counter = counter;
	}

	public NumberFormat createValueFormatter() {
		return NumberFormat.getInstance();
	}

	public String getGraphName() {
		return counter.toString();
	}

	public Double getMinIfFixed() {
		return null; // counters never have a fixed range
	}

	public Double getMaxIfFixed() {
		return null; // counters never have a fixed range
	}

	/**
	 * Looks up a single column; fillValues instead computes a whole run of columns in one
	 * Counter.fillValues call.
	 */
	public double getValue(final int columnIndex, final MatchList matchList, final GlobalAlignment alignment, final SymbolSource sequenceList) {
		return counter.getValue(matchList, alignment, sequenceList, columnIndex);
	}

	public void fillValues(final int firstColumnIndex, final MatchList matchList, final GlobalAlignment alignment, final SymbolSource symbolSource, final double[] destination, final int destinationStartIndex, final int length) {
		final int[] values = new int[length];
		// With firstColumnIndex 10 and length 3, counts for columns from 10 up to 13 land in
		// values[0..2] and are then copied as doubles into destination starting at
		// destinationStartIndex.
		Counter.fillValues(matchList, alignment, symbolSource, firstColumnIndex, firstColumnIndex + length, new Counter[] {counter}, new int[][] {values});

		for (int i = 0; i < length; i++) {
			destination[i + destinationStartIndex] = values[i];
		}
	}


	//---- State methods ----

	private static final long serialVersionUID = 8044158429585612342L;

	private Counter counter;

	/**
	 * Leaves counter null, so restoreState must set it before the graph is used or written.
	 */
	public CounterSequenceClusterGraph() {}

	public void restoreState(final Object newState) {
		final CounterSequenceClusterGraphValue value = (CounterSequenceClusterGraphValue) newState;
		super.restoreAbstractState(value);

		this.counter = Counter.valueOf(value.counter);
		// If valueOf does not resolve the stored name, counter falls back to COVERAGE instead of
		// staying null.
		if (this.counter == null) {
			this.counter = Counter.COVERAGE;
		}
	}

	public Object writeReplace() {
		final CounterSequenceClusterGraphValue value = new CounterSequenceClusterGraphValue();
		super.writeAbstractState(value);
		// Stores only the counter's name, which restoreState later passes to Counter.valueOf.
		value.counter = this.counter.name();
		return value;
	}
}
