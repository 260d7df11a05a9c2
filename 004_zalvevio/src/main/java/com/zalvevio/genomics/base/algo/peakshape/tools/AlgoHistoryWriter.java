/*
 * Adds an enriched history entry for an algorithm run to a data object, skipping the given
 * parameter keys when any are supplied, and does so between the object's start and end of a
 * no-undo block. ValueSink is a separate callback that tests a double and consumes a typed value.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Set;

public class AlgoHistoryWriter {
    public static interface ValueSink<T> {
        boolean test(double value);

        void consume(T value);

    }

    /**
     * A null object or null algorithm makes this a no-op; otherwise the enriched entry builder is
     * chosen by whether ignoreKeys is empty.
     */
    static final void addEnrichedHistory(ClcObject obj, Algo algo, Set<String> ignoreKeys) {
        if(obj==null || algo==null) {
            return;
        }
        obj.startNoUndoBlock();
        if( Null.isEmpty(ignoreKeys) ) {
            obj.addHistory(AlgoHistoryTools.createEnrichedEntry(obj,algo));
        } else {
            obj.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(obj, algo, ignoreKeys));
        }
        obj.endNoUndoBlock();
    }

}
