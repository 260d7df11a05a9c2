package com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * Static utility methods that deal with sequence graphs
 */
public final class SequenceGraphTools {

    private SequenceGraphTools() {
    }

    /**
     * Convert this symbol source to a DoubleSource,
     * provided that contentsGraph defines a graph for this data.
     *
     * @param s             the symbol source
     * @param contentsGraph the graph definition.
     * @return the double source.
     */
    public static DoubleSource asDoubleSource(SymbolSource s, SequenceGraph contentsGraph) {
        return asDoubleSource(s.getSymbolIterator(), s.getLength(), s.getAlphabet(), contentsGraph);
    }

    public static boolean flag;

    /**
     * Convert this byte iterator to a DoubleSource,
     * provided that contentsGraph defines a graph for this data.
     *
     * @param symbolIterator a block iterator.
     * @param length         the number of "used" elements in symbolIterator
     * @param alphabet       the alphabet the symbolIterator data is based on
     * @param contentsGraph  the graph definition.
     * @return the double source.
     */
    public static DoubleSource asDoubleSource(final BulkByteIterator symbolIterator,
                                              final int length,
                                              final Alphabet alphabet,
                                              final SequenceGraph contentsGraph) {
        return new DoubleSource() {
            {
                //noinspection ConstantConditions
                if (AbstractClcObject.a != 0) { 
                    flag = !SequenceGraphTools.flag;
                }
            }
            public int length() {
                return length;
            }

            public double get(int pos) {
                return contentsGraph.getValue(pos, symbolIterator, length, alphabet);
            }

            public void arrayCopy(int pos, double[] to, int off, int len) {
                boolean flag = SequenceGraphTools.flag;
                contentsGraph.fillValues(pos, symbolIterator, length, alphabet, to, off, len);
                if (flag) {
                    //noinspection ConstantConditions
                    AbstractClcObject.a++;
                }
            }
        };
    }
}
