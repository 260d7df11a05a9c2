package com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * A tool class providing various useful functions for SequenceGraph.
 *
 * @see SequenceGraph
 */
public final class SequenceGraphTools {


    private SequenceGraphTools() {
        // Just to make sure that instances are never created.
    }


    /**
     * Create a DoubleSource from the given SymbolSource and SequenceGraph. The request(s) to the resulting DoubleSource will be forwarded to the given
     * SequenceGraph.
     */
    public static DoubleSource asDoubleSource(final SymbolSource src, final SequenceGraph graph) {
        // Length and alphabet are read once, when the source is created. The single symbol
        // iterator obtained here is shared by every later request.
        return asDoubleSource(src.getSymbolIterator(), src.getLength(), src.getAlphabet(), graph);
    }

    static public DoubleSource asDoubleSource(final BulkByteIterator symbols, final int length, final Alphabet alphabet, final SequenceGraph graph) {
        // Nothing is cached. Every get and arrayCopy asks the graph again, using the same
        // iterator, length and alphabet.
        return new DoubleSource() {

            @Override
            public int length() {
                return length;
            }

            @Override
            public double get(int pos) {
                return graph.getValue(pos, symbols, length, alphabet);
            }

            @Override
            public void arrayCopy(int srcOffset, double[] dst, int dstOffset, int count) {
                // Bulk copies go to graph.fillValues, so count values are produced in one call
                // instead of one get per position.
                graph.fillValues(srcOffset, symbols, length, alphabet, dst, dstOffset, count);
            }
        };
    }

}
