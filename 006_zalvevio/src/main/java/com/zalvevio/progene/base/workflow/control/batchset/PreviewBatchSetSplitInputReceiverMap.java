/*
 * Receiver map for preview batch sets; every instance passes WarningReceiver.FAILING to the
 * default receiver map, which handles warnings.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.progene.base.workflow.control.iterateunit.DefaultIterateUnitsSplitInputReceiverMap;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;

class PreviewBatchSetSplitInputReceiverMap<V> extends DefaultIterateUnitsSplitInputReceiverMap<V> {

    public PreviewBatchSetSplitInputReceiverMap() {
        super(WarningReceiver.FAILING);
    }

}
