package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

import java.text.NumberFormat;

/**
 * A graph of a value over the global alignment positions of a match list, e.g. the coverage.
 */
public interface SequenceClusterGraph {

	/**
	 * A formatter for the graph's values.
	 */
	public NumberFormat createValueFormatter();

	/**
	 * The name of the graph, as shown to the user.
	 */
	public String getGraphName();

	/**
	 * The lowest value the graph can have, or null where it has no fixed lower bound.
	 */
	public Double getMinIfFixed();

	/**
	 * The highest value the graph can have, or null where it has no fixed upper bound.
	 */
	public Double getMaxIfFixed();

	/**
	 * The value at a global alignment position.
	 */
	public double getValue(int alignPos, MatchList matchList, GlobalAlignment globalAlignment, SymbolSource reference);

	/**
	 * Puts the values from fromAlignPos on into values[fromIndex..fromIndex + count].
	 */
	public void fillValues(int fromAlignPos, MatchList matchList, GlobalAlignment globalAlignment, SymbolSource reference, double[] values, int fromIndex, int count);
}
