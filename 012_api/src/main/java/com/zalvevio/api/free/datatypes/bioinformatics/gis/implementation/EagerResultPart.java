/*
 * Holds a result that has already been computed, with its start and end bounds and a flag for
 * whether it completes the result. Each getter returns the value set once in the constructor.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;

public class EagerResultPart<T> implements ResultPart<T> {

    final T result;
    final int start;
    final int end;
    final boolean done;

    public EagerResultPart(T result, int start, int end, boolean done) {
        this.result = result;
        this.start = start;
        this.end = end;
        this.done = done;
    }

    @Override
    public T getResult() {
        return this.result;
    }

    @Override
    public int getStart() {
        return this.start;
    }

    @Override
    public int getEnd() {
        return this.end;
    }

    @Override
    public boolean isComplete() {
        return done;
    }

    @Override
    public String toString() {
        // The text shows only the bounds and the flag, never the result, e.g. ResultPart[0, 10,
        // true].
        return "ResultPart[" +start+ ", " +end+ ", " +done+ "]";
    }
}
