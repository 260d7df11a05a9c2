/*
 * Shared peak-shape helpers: a callback for threshold-based adding, and a routine that records an
 * algorithm's history entry on an output object.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Set;

public class PKSCommonTools {

    /**
     * Callback that decides whether an element should be added, and adds it.
     */
    public interface AdderCallback<Element> {
        boolean shouldAdd(double thresholdScore);

        void add(Element element);
    }

    static final void addHistory(final ClcObject obj, final Algo algo, final Set<String> keysToIgnore) {
        // A missing object or algorithm makes this a silent no-op rather than an error.
        if (obj == null || algo == null) {
            return;
        }
        // The history entry is added inside a no-undo block, which is closed again right after.
        obj.startNoUndoBlock();
        // An empty key set falls back to the plain enriched entry instead of the ignoring variant.
        if (Null.isEmpty(keysToIgnore)) {
            obj.addHistory(AlgoHistoryTools.createEnrichedEntry(obj, algo));
        } else {
            obj.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(obj, algo, keysToIgnore));
        }
        obj.endNoUndoBlock();
    }
}
