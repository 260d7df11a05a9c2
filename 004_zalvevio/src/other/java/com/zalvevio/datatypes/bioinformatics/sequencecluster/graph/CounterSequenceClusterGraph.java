/*
 * Adapts one Counter to the sequence cluster graph contract, so the plotted value at a position is
 * whatever the counter reports for that position. Single positions go to counter.getValue, while
 * ranges go through the static Counter.fillValues with one-element counter and output arrays. On
 * serialization the graph is replaced by a CounterSequenceClusterGraphValue that holds the base
 * state and the counter's name, and restoreState reads that same shape back.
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
 * A graph that counts something
 *
 */
public final class CounterSequenceClusterGraph extends BondRule implements Replaceable {

    /** Version */
    private static final long serialVersionUID = 8044158429585612342L;

    /** Counter */
    private Counter counter;

    /**
     * Create a counter sequence cluster graph
     * @param counter Counter
     */
    public CounterSequenceClusterGraph(Counter counter) {
        this.counter = counter;
    }

    @Override
    public NumberFormat createValueFormatter() {
        return NumberFormat.getInstance();
    }

    @Override
    public String getGraphName() {
        return counter.toString();
    }

    @Override
    public Double getMinIfFixed() {
        // No fixed minimum or maximum is declared for counter values, here or in getMaxIfFixed.
        return null;
    }

    @Override
    public Double getMaxIfFixed() {
        return null;
    }

    @Override
    public double getValue(int position, MatchList matchList, GlobalAlignment globalAlignment, SymbolSource consensusSymbolSource) {
        // The argument order differs from this method's own: position is passed last to the
        // counter.
        return counter.getValue(matchList, globalAlignment, consensusSymbolSource, position);
    }

    @Override
    public void fillValues(int start, MatchList matchList, GlobalAlignment globalAlignment, SymbolSource consensusSequence, double[] values, int offset, int length) {
        final int[] contents = new int[length];
        // The end argument is start + length, so with start 10 and length 3 the counter is asked
        // for three positions from 10, written into contents[0] to contents[2].
        Counter.fillValues(matchList, globalAlignment, consensusSequence, start, start + length, new Counter[]{this.counter}, new int[][]{contents});
        for (int i = 0; i < length; i++) {
            // Integer counts are widened to double and shifted by offset, so values needs at least
            // offset + length slots.
            values[i + offset] = contents[i];
        }
    }

    public CounterSequenceClusterGraph() {
    }

    @Override
    public void restoreState(Object object) {
        CounterSequenceClusterGraphValue value = (CounterSequenceClusterGraphValue) object;
        // Base state is read first, matching the order in which writeReplace writes it.
        super.restoreBaseState(value);
        this.counter = Counter.valueOf(value.counter);
        // If the stored name does not map back to a counter, the graph falls back to COVERAGE
        // instead of keeping null.
        if (counter == null) {
            counter = Counter.COVERAGE;
        }
    }

    @Override
    public Object writeReplace() {
        CounterSequenceClusterGraphValue value = new CounterSequenceClusterGraphValue();
        super.writeBaseState(value);
        // The counter is stored by name, and restoreState maps it back through Counter.valueOf.
        value.counter = counter.name();
        return value;
    }
}
