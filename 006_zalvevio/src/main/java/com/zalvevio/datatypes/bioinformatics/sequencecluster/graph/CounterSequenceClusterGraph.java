/*
 * Plots one Counter along an alignment, giving a value for each alignment position. Both the
 * single-position lookup and the bulk fill delegate to Counter, so the graph holds no data of its
 * own beyond which counter it shows. For persistence it swaps itself for a value object that
 * stores the counter's name, and it rebuilds the counter from that name on restore.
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
 * Sequence cluster graph that shows counts of different kinds
 */
public final class CounterSequenceClusterGraph extends AbstractSequenceClusterGraph implements Replaceable {

	private static final long serialVersionUID = 8044158429585612342L;

	/**
	 * Not final because restoreState assigns it after the no-arg constructor has run.
	 */
	private Counter counter;

	public CounterSequenceClusterGraph(final Counter counter) {
		this.counter = counter;
	}


	public NumberFormat createValueFormatter() {
		return NumberFormat.getInstance();
	}

	/**
	 * The graph's display name is whatever the counter's toString gives.
	 */
	public String getGraphName() {
		return counter.toString();
	}

	/**
	 * Returning null gives no fixed lower bound for the value axis; getMaxIfFixed does the same
	 * for the upper bound.
	 */
	public Double getMinIfFixed() {
		return null;
	}

	public Double getMaxIfFixed() {
		return null;
	}

	public double getValue(final int alignPos, final MatchList matchList, final GlobalAlignment globalAlignment, final SymbolSource reference) {
		return counter.getValue(matchList, globalAlignment, reference, alignPos);
	}

	/**
	 * Counts are produced as ints by the static Counter.fillValues for a one-element counter array
	 * and are then widened into the caller's double array. For example, fromAlignPos 10, count 3
	 * and fromIndex 5 pass the bound 13 and write values[5..7].
	 */
	public void fillValues(final int fromAlignPos, final MatchList matchList, final GlobalAlignment globalAlignment, final SymbolSource reference, final double[] values, final int fromIndex, final int count) {
		final int[] countValues = new int[count];
		Counter.fillValues(matchList, globalAlignment, reference, fromAlignPos, fromAlignPos + count, new Counter[] { counter }, new int[][] { countValues });

		for(int i = 0; i < count; i++) {
			// The offset lets the caller fill a slice of a larger array; values must hold at least
			// fromIndex + count entries.
			values[i + fromIndex] = countValues[i];
		}
	}


	/**
	 * No-arg constructor for persistence; the counter stays null until restoreState sets it.
	 */
	public CounterSequenceClusterGraph() {
	}

	public void restoreState(final Object o) {
		final CounterSequenceClusterGraphValue counterSequenceClusterGraphValue = (CounterSequenceClusterGraphValue) o;
		super.restoreStateAbstractSequenceClusterGraph(counterSequenceClusterGraphValue);
		// The counter is looked up by the name that writeReplace stored.
		counter = Counter.valueOf(counterSequenceClusterGraphValue.counter);
		// If the name lookup yields null, the graph falls back to COVERAGE instead of keeping a
		// null counter.
		if(counter == null) {
			counter = Counter.COVERAGE;
		}
	}

	public Object writeReplace() {
		final CounterSequenceClusterGraphValue counterSequenceClusterGraphValue = new CounterSequenceClusterGraphValue();
		super.writeReplaceAbstractSequenceClusterGraph(counterSequenceClusterGraphValue);
		// The counter's name is stored rather than the object, so restoreState can resolve it
		// again through Counter.valueOf.
		counterSequenceClusterGraphValue.counter = counter.name();
		return counterSequenceClusterGraphValue;
	}
}
