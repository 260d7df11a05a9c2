/*
 * Database backed by the caller's array; getSequence throws ArrayIndexOutOfBoundsException for
 * indexes outside it.
 */
package com.zalvevio.base.algo.alignment.pairwise.search;

public class SimpleArrayDatabase implements Database {
    private Object[] sequences;

    public SimpleArrayDatabase( Object[] sequences ) {
        this.sequences = sequences;
    }

    public int getSequenceCount() {
        return sequences.length;
    }

    public Object getSequence( int index ) {
        return sequences[index];
    }
}
