package com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

/**
 * Representation of a graph for data in a SymbolList with a finite alphabet.
 * <p/>
 * A graph has a name and a format for converting values to string.
 * <br>If the minimum and maximum values (all values included) are known and fixed, 
 * they are Double objects otherwise null is returned.
 * <p/>
 * The graph maps every position in a SymbolList to a 'y' value.
 * <br>If the graph can't map a specific position to a 'y' value then Double.NaN is returned.
 */
public interface SequenceGraph {


    /**
     * Get the value for a specific position from the SymbolList.
     * <br>This is analogous to a map from a position in the SymbolList 
     * to the 'y' value in a graph.
     * @param pos the pos in the symbol list
     * @param symbolList a source for Symbols
     */
    double getValue(int pos , BulkByteIterator symbolList , int length, Alphabet a );

    /**
     * A fill routine for speed
     */
    void fillValues(int from, BulkByteIterator symbolList, int length, Alphabet a, double[] values, int offset, int len);

    /**
     * Get the name of this graph.
     */
    String getGraphName();

    /**
     * The format for the value of the graph.
     */
    String getValueFormat();

    /**
     * Return the minimum value if constant and fixed. Otherwise return null.
     */
    Double getMinIfFixed();

    /**
     * Return the maximum value if constant and fixed. Otherwise return null.
     */
    Double getMaxIfFixed();

}
